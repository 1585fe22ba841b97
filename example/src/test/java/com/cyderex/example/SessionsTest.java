package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.example.data.Group;
import com.cyderex.example.data.Module;
import com.cyderex.example.data.User;
import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.IdleThread;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.PBKDF2WithHmacSHA1CryptImplementation;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.hibernate.VolatileDatabaseProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web sessions over HTTP: the example's session jobs run when a web session opens, ends (a SOAP
 * fault invalidates it) and logs in (the protected notes operation), and the rows of a session's
 * volatile database go when its web session ends.
 */
public class SessionsTest {

	/** Makes the names of this run unique, as the database outlives the run. */
	private static final String RUN = "r" + Long.toString(System.currentTimeMillis(), 36);

	/** The authorization of a user whose group opens the module "notes". */
	private static String authorization;

	@BeforeClass
	public static void createUser() throws Exception {
		authorization = user("nina", "notes");
	}

	/** The authorization of a new user of the name (made unique) whose group opens the modules. */
	static String user(String name, String... modules) throws Exception {
		Session s = HibernateService.get("main", ExampleServer.rtx()).getSessionFactory().openSession();
		try {
			s.beginTransaction();
			Group group = new Group();
			group.setGroupName(name + "s" + RUN);
			s.save(group);
			for (String moduleId : modules) {
				Module module = new Module();
				module.setModuleId(moduleId);
				module.setGroupOid(group.getGroupOid());
				s.save(module);
			}
			User user = new User();
			user.setUserName(name + RUN);
			user.setPassword(new PBKDF2WithHmacSHA1CryptImplementation().encrypt("s3cret"));
			user.setGroup(group);
			s.save(user);
			s.getTransaction().commit();
		} finally {
			s.close();
		}
		return "WR:" + base64(name + RUN) + ":" + base64("s3cret");
	}

	@Test
	public void theSessionJobsRunWhenAWebSessionOpensAndEnds() throws Exception {
		HttpURLConnection connection = ExampleServer.call("GET", "/ws/calc/add/2/to/3", null, null);
		assertEquals(200, connection.getResponseCode());
		String cookie = cookie(connection);
		assertTrue(file("session-opened", cookie).exists());
		assertFalse(file("session-closed", cookie).exists());
		end(cookie);
		assertTrue(eventually(file("session-closed", cookie)));
	}

	@Test
	public void theLoginJobRunsAndTheVolatileRowsOfASessionGoWhenItsWebSessionEnds() throws Exception {
		String first = cookie(postNote(authorization, "first " + RUN));
		String second = cookie(postNote(authorization, "second " + RUN));
		assertTrue(file("user-login", first).exists());
		RTXManager rtx = ExampleServer.rtx();
		Map own = ContextFactory.createNewSessionContext();
		ThreadLocalContext.setRTXManager(rtx);
		ThreadLocalContext.setSessionContext(own);
		try {
			HibernateService vdb = HibernateService.get("vdb", rtx);
			Map ctx = ContextFactory.createNewLocalContext();
			Session s = vdb.openSession(ctx, null);
			assertEquals(1, notes(s, "first " + RUN));
			assertEquals(1, notes(s, "second " + RUN));
			end(first);
			assertTrue(gone(s, "first " + RUN));
			assertEquals(1, notes(s, "second " + RUN));
			end(second);
			assertTrue(gone(s, "second " + RUN));
			vdb.close(s, ctx);
		} finally {
			((RTXDisposable) own.get(VolatileDatabaseProvider.VDB_REF_CONTEXT_KEY_PREFIX + "vdb")).dispose();
			ThreadLocalContext.resetValues();
			// the volatile database closes once the idle thread has disposed the last session's data
			idle(rtx);
		}
	}

	/** Posts a note in a new web session, logged in as the user of the authorization. */
	static HttpURLConnection postNote(String authorization, String text) throws Exception {
		HttpURLConnection connection = ExampleServer.call("POST", "/ws/notes/notes", "application/xml",
				"<note xmlns=\"urn:example:notes\"><text>" + text + "</text></note>", "Authorization", authorization);
		assertEquals(ExampleServer.body(connection), 200, connection.getResponseCode());
		return connection;
	}

	/** Ends the web session: the SOAP fault handler invalidates it. */
	static void end(String cookie) throws Exception {
		HttpURLConnection connection = ExampleServer.call("POST", "/ws/Calculator.do", "text/xml",
				"<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body/></env:Envelope>", "Cookie", cookie);
		assertEquals(500, connection.getResponseCode());
	}

	/** "JSESSIONID=..." of the web session the response opened. */
	static String cookie(HttpURLConnection connection) {
		return connection.getHeaderField("Set-Cookie").replaceAll(";.*", "");
	}

	/** The file of a session job in the upload directory, named after the web session. */
	private static File file(String job, String cookie) throws Exception {
		return new File(ExampleServer.rtx().getUploadDirectory(), job + "-" + cookie.replaceAll("^JSESSIONID=|\\..*$", "") + ".xml");
	}

	/** Whether the file exists within 10 seconds. */
	private static boolean eventually(File file) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !file.exists() && System.currentTimeMillis() < end; Thread.sleep(100));
		return file.exists();
	}

	/** Whether the notes of the text are deleted within 10 seconds. */
	private static boolean gone(Session s, String text) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; notes(s, text) > 0 && System.currentTimeMillis() < end; Thread.sleep(100));
		return notes(s, text) == 0;
	}

	private static int notes(Session s, String text) {
		return ((Number) s.createSQLQuery("select count(*) from EX_NOTE where NOTE_TEXT = :text").setParameter("text", text).uniqueResult()).intValue();
	}

	/** Waits until the runtime's idle thread has run the operations scheduled so far. */
	static void idle(RTXManager rtx) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		rtx.getApplication().scheduleOperation(new IdleThread.IOperation() {
			public boolean execute() {
				done.countDown();
				return false;
			}
		}, rtx);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static String base64(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
