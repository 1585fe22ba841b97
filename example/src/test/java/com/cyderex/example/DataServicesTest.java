/*
 * Tests the runtime's data services against the example's live database, reached through the
 * manager of the embedded example server. Most tests open an operation context with transaction(),
 * create rows with create(), which hands values to a PersistentEntityHelper as context parameters,
 * and commit with Tx. They then reopen a plain session to check what was stored. The
 * volatile-database test instead binds a session context to the thread and must reset it when it
 * ends.
 */
package com.cyderex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.example.data.Document;
import com.cyderex.example.data.Group;
import com.cyderex.example.data.Module;
import com.cyderex.example.data.Note;
import com.cyderex.example.data.Tool;
import com.cyderex.example.data.User;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.LuceneIndexerService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.SQLPersistentEntityHelper;
import com.cyderex.rtx.hibernate.VolatileDatabaseProvider;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.SortAttribute;
import com.cyderex.rtx.vdb.VirtualEntityTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.dom4j.DocumentHelper;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data services of the runtime on the example's Derby database: entity helpers, queries,
 * transactions, LOBs, Hibernate types, Lucene indexing, login and access.
 */
public class DataServicesTest {

	/**
	 * Manager of the running example, fetched once for the class; Tx and the BLOB, Lucene,
	 * authentication and access services are all reached through it.
	 */
	private static RTXManager rtx;
	/**
	 * Hibernate service of the database named main, which the static helpers use directly, so
	 * start() must run before any of them.
	 */
	private static HibernateService db;
	/** Makes the names of this run unique, as the database outlives the run. */
	private static final String RUN = "r" + Long.toString(System.currentTimeMillis(), 36);

	@BeforeClass
	public static void start() throws Exception {
		// ExampleServer.rtx() starts Jetty on first use, so the manager is the one the deployed
		// web application configured with its databases.
		rtx = ExampleServer.rtx();
		db = HibernateService.get("main", rtx);
	}

	@Test
	public void entitiesAreStoredQueriedCommittedAndRolledBack() throws Exception {
		// One transaction creates a group and two users, adds the second user to the group through
		// the role afterwards, and renames him; all of it is committed at once.
		Map ctx = transaction();
		Session s = db.locateTransactionSession(ctx);
		// create flushes the session, so the generated group oid is already set when the next call
		// passes it as the value of the User2Group role.
		Group group = (Group) create("Group", ctx, s, "groupName", "readers" + RUN);
		User ann = (User) create("User", ctx, s, "userName", "ann" + RUN, "User2Group.groupOid", group.getGroupOid());
		User bob = (User) create("User", ctx, s, "userName", "bob" + RUN);
		HQLPersistentEntityHelper hql = new HQLPersistentEntityHelper(db);
		// connect takes a list of one-element key arrays for each side, as keys() builds them; ann
		// joined the group at creation, bob joins it here.
		hql.connect(PersistentProperty.createRoleProperty("User2Group", db), keys(bob.getUserOid()), keys(group.getGroupOid()), s);
		// modifyObjects reads the new value from the context under the service id, a dot and the
		// property id, the same naming create uses.
		ctx.put("main.hibernate.userName", "bobby" + RUN);
		hql.modifyObjects("User", keys(bob.getUserOid()), new PersistentProperty[] { attribute("userName") }, ctx, s);
		// Commits, through the runtime's transaction helper, the transaction that transaction()
		// stored in ctx; true means the commit succeeded.
		assertTrue(new Tx(ctx).commit());

		// A new session outside the transaction, so the reads below see only committed data.
		s = db.openSession(ctx, null);
		// Two key values, each an oid followed by '|', make fetchEntityObjects load both users in
		// one call, hence the size of 2.
		EntityKey key = new EntityKey("User", db).addValue(ann.getUserOid() + "|").addValue(bob.getUserOid() + "|");
		assertEquals(2, hql.fetchEntityObjects(key, s).size());
		// Each Input with expandStyle 'in' fills the '?' of its braced clause with a list. Three
		// names are passed but carl does not exist yet, so only ann and bobby match both names and
		// group, giving 2 rows.
		DataProvider query = new DataProvider(DocumentHelper.parseText("<Query entity='User'>"
				+ "<Input id='n' param='names' type='string' expandStyle='in'/><Input id='g' param='group' type='integer' expandStyle='in'/>"
				+ "<HQL>from User u<Where>{[n] u.userName in (?)} and {[g] u.group.groupOid in (?)} and safe_cast(u.userOid, integer) &gt; 0</Where></HQL>"
				+ "</Query>").getRootElement(), db);
		Map params = new HashMap();
		params.put("names", new String[] { "ann" + RUN, "bobby" + RUN, "carl" + RUN });
		params.put("group", group.getGroupOid());
		assertEquals(2, query.list(s, params, null).size());
		// outputs in another order than the select, as many as its columns
		DataProvider reordered = new DataProvider(DocumentHelper.parseText("<Query entity='User'>"
				+ "<Input id='o' param='oid' type='integer' expandStyle='in'/><Output id='oid' name='oid' index='1'/><Output id='name' name='name' index='0'/>"
				+ "<HQL>select u.userName, u.userOid from User u<Where>{[o] u.userOid in (?)}</Where></HQL>"
				+ "</Query>").getRootElement(), db);
		// Each Output's index picks a select column: name reads column 0 (userName) and oid column
		// 1 (userOid), the reverse of their declaration order. Each row comes back as a map keyed
		// by the Output names.
		Map row = (Map) reordered.list(s, Collections.singletonMap("oid", ann.getUserOid()), null).get(0);
		assertEquals("ann" + RUN, row.get("name"));
		assertEquals(ann.getUserOid(), row.get("oid"));
		// The HQL function format_number applied to the oid must return a value equal to the
		// Integer oid itself.
		assertEquals(group.getGroupOid(), s.createQuery("select format_number(g.groupOid) from Group g where g.groupOid = :oid")
				.setParameter("oid", group.getGroupOid()).uniqueResult());
		// This session came from openSession rather than from the transaction, so it is committed
		// and closed explicitly.
		db.commit(s, ctx);
		db.close(s, ctx);

		ctx = transaction();
		s = db.locateTransactionSession(ctx);
		// A second transaction creates carl; the helper's exception handling must then roll it
		// back, so a fresh session finds no carl.
		Integer carl = ((User) create("User", ctx, s, "userName", "carl" + RUN)).getUserOid();
		new Tx(ctx).handleTransactionOnException(new IllegalStateException());
		s = db.openSession(ctx, null);
		assertNull(s.get(User.class, carl));
		// Cleanup through both helpers: the SQL helper deletes the two users by their key list,
		// then the HQL helper deletes the group they refer to.
		new SQLPersistentEntityHelper(db, db).deleteObjects("User", keys(ann.getUserOid(), bob.getUserOid()), s, ctx);
		hql.deleteObject("Group", group.getGroupOid(), s, ctx);
		db.commit(s, ctx);
		db.close(s, ctx);
		s = db.openSession(ctx, null);
		assertNull(s.get(User.class, ann.getUserOid()));
		assertNull(s.get(Group.class, group.getGroupOid()));
		db.close(s, ctx);
	}

	@Test
	public void virtualEntityTablesSelectAndSortRows() throws Exception {
		Map session = ContextFactory.createNewSessionContext();
		VirtualEntityTable table = new VirtualEntityTable("Module", session, db);
		String[] ids = { "b", "c", "a" };
		for (int i = 0; i < ids.length; i++) {
			Module module = new Module();
			module.setModuleId(ids[i]);
			// i % 2 gives group 0, 1, 0 to b, c and a, so the condition on group 0 keeps b and a.
			module.setGroupOid(new Integer(i % 2));
			table.save(module);
		}
		// The condition g compares moduleGroupOid for equality with the string "0" passed under
		// its id. The sort on moduleId must put a before b, and the count of 2 relies on this new
		// session's table holding only these modules.
		List rows = new Selector(DocumentHelper.parseText("<Selector><AttributesCondition id='g' predicate='eq' attributes='moduleGroupOid'/></Selector>")
				.getRootElement(), "Module", db).evaluate(Collections.singletonMap("g", "0"), session, -1, new SortAttribute("moduleId", true, db), db);
		assertEquals("a", ((Module) rows.get(0)).getModuleId());
		assertEquals("b", ((Module) rows.get(1)).getModuleId());
		assertEquals(2, rows.size());
	}

	@Test
	public void lobsAndTypesRoundTrip() throws Exception {
		// A real one-page PDF, so the stored file can be compared byte for byte after the round
		// trip.
		byte[] pdf = pdf("report");
		Map ctx = transaction();
		Session s = db.locateTransactionSession(ctx);
		// body is a long text and file a BLOB given as ByteArrayBLOBData; create runs the LOB
		// persisters the helper registers, flushes, then closes their streams.
		Document doc = (Document) create("Document", ctx, s, "title", "Report", "body", "a long text", "file", new ByteArrayBLOBData("r.pdf", pdf),
				"fileSize", new Long(pdf.length));
		User user = (User) create("User", ctx, s, "userName", "dora" + RUN, "email", "dora@example.org");
		assertTrue(new Tx(ctx).commit());

		s = db.openSession(ctx, null);
		Document read = (Document) s.get(Document.class, doc.getDocOid());
		assertEquals("a long text", read.getBody());
		assertEquals(new Long(pdf.length), read.getFileSize());
		Map docKey = Collections.singletonMap("docOid", doc.getDocOid());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The BLOB is found by file name, field name and the row's key map, and written into
		// memory to compare with the original bytes.
		rtx.getBLOBService().writeBLOB(BLOBHelper.getRTXBLOBData("r.pdf", "file", docKey, rtx), out);
		assertArrayEquals(pdf, out.toByteArray());
		assertEquals("dora@example.org", ((User) s.get(User.class, user.getUserOid())).getEmail());
		// The raw EMAIL column differs from the address read through the entity, so the mapping
		// stores the email converted and Hibernate converts it back on load.
		assertNotEquals("dora@example.org",
				s.createSQLQuery("select EMAIL from EX_USER where OID = :oid").setParameter("oid", user.getUserOid()).uniqueResult());
		db.close(s, ctx);

		RTXBLOBService blobs = rtx.getBLOBService();
		// getNewFile gives a file in the BLOB store for the field; reading its length through its
		// relative path checks that the path resolves back to that file.
		File file = blobs.getNewFile("note" + RUN + ".txt", "file");
		blobs.writeBLOB(new ByteArrayBLOBData("note.txt", pdf), file);
		assertEquals(pdf.length, blobs.getLength(BLOBHelper.getRTXBLOBData(blobs.getRelativePath(file), rtx)));
		// A file registered as added is deleted when the file transaction rolls back.
		FileTransaction files = new FileTransaction("files", rtx);
		files.addAddedFile(blobs.getRelativePath(file));
		files.rollback();
		assertFalse(file.exists());

		// files backed up twice come back as they were before the first backup
		File[] edited = new File[6];
		files = new FileTransaction("files", rtx);
		// Each file is backed up after each of its three writes. Rollback must restore v1, the
		// content from before the first backup, so later backups of a file must not replace its
		// first one.
		for (int i = 0; i < edited.length; i++) {
			edited[i] = blobs.getNewFile("edit" + i + RUN + ".txt", "file");
			for (int version = 1; version <= 3; version++) {
				FileUtils.writeStringToFile(edited[i], "v" + version, "UTF-8");
				files.backupFile(edited[i]);
			}
		}
		files.rollback();
		for (int i = 0; i < edited.length; i++) {
			assertEquals("v1", FileUtils.readFileToString(edited[i], "UTF-8"));
		}
		// a file beside the upload folder, in a folder whose name begins with the upload folder's
		File base = blobs.getFile(".").getCanonicalFile();
		File beside = new File(base.getParentFile(), base.getName() + "-old" + RUN + "/x.txt");
		// The relative path of a file outside the upload folder must still resolve to that file,
		// even though the name of its folder begins with the upload folder's name.
		assertEquals(beside.getCanonicalFile(), blobs.getFile(blobs.getRelativePath(beside)).getCanonicalFile());
	}

	@Test
	public void luceneFindsDocumentsByTextAndAttachedPdf() throws Exception {
		Map ctx = transaction();
		Session s = db.locateTransactionSession(ctx);
		// The body and the text drawn in the attached PDF each carry a word unique to this run,
		// and toIndex is set on every document the indexer is expected to find.
		Integer first = ((Document) create("Document", ctx, s, "title", "Zoo", "body", "zebra" + RUN + " and lion", "toIndex", Boolean.TRUE,
				"file", new ByteArrayBLOBData("zoo.pdf", pdf("pelican" + RUN)))).getDocOid();
		assertTrue(new Tx(ctx).commit());
		LuceneIndexerService indexer = (LuceneIndexerService) rtx.getService("_luceneIndexer");
		// The full build indexes the committed document; found() returns the docOid values of the
		// hits for one field of the Document index.
		indexer.buildIndices(Collections.singletonMap("mode", "full"));
		assertTrue(found(indexer, "body", "zebra" + RUN).contains(first.toString()));
		// The file field holds the text taken from the PDF, so the word drawn on the page is found
		// there.
		assertTrue(found(indexer, "file", "pelican" + RUN).contains(first.toString()));

		ctx = transaction();
		s = db.locateTransactionSession(ctx);
		Integer second = ((Document) create("Document", ctx, s, "title", "Farm", "body", "cow" + RUN, "toIndex", Boolean.TRUE)).getDocOid();
		assertTrue(new Tx(ctx).commit());
		// The incremental build must pick up a document committed after the full build.
		indexer.buildIndices(Collections.singletonMap("mode", "incremental"));
		assertTrue(found(indexer, "body", "cow" + RUN).contains(second.toString()));
	}

	@Test
	public void usersLogInAndGetTheModulesOfTheirGroup() throws Exception {
		Map ctx = transaction();
		Session s = db.locateTransactionSession(ctx);
		// The group's defaultModule is docs, and the module docs belongs to the group; the login
		// and access checks below rely on both.
		Group group = (Group) create("Group", ctx, s, "groupName", "editors" + RUN, "defaultModule", "docs");
		create("Module", ctx, s, "moduleId", "docs", "moduleGroupOid", group.getGroupOid());
		create("User", ctx, s, "userName", "eve" + RUN, "password", "s3cret", "User2Group.groupOid", group.getGroupOid());
		assertTrue(new Tx(ctx).commit());

		Map session = ContextFactory.createNewSessionContext();
		// A wrong password yields null. The right one yields the group's default module id and
		// puts the group and user oids into the session context as strings.
		assertNull(rtx.getAuthenticationService().performLogin("eve" + RUN, "wrong", new HashMap(), session));
		assertEquals("docs", rtx.getAuthenticationService().performLogin("eve" + RUN, "s3cret", new HashMap(), session));
		String groupOid = (String) session.get("GroupCtxParam");
		assertEquals(group.getGroupOid().toString(), groupOid);
		assertTrue(rtx.getAccessService().isAccessGranted(groupOid, "docs", new HashMap(), session));
		// admin is not a module of the group, so access to it is refused.
		assertFalse(rtx.getAccessService().isAccessGranted(groupOid, "admin", new HashMap(), session));
		// For a module the group has, the user's valid group is that same group oid.
		assertEquals(groupOid, rtx.getAccessService().getValidGroupOid((String) session.get("UserCtxParam"), "docs", new HashMap(), session));
	}

	@Test
	public void subEntitiesAreStoredAndLoadedThroughTheGeneralizationPersisters() throws Exception {
		Map ctx = transaction();
		Session s = db.locateTransactionSession(ctx);
		// moduleId is inherited from Module and toolUrl belongs to Tool; the returned Tool's oid
		// is the module's key.
		Integer oid = ((Tool) create("Tool", ctx, s, "moduleId", "wiki" + RUN, "toolUrl", "http://wiki.example.org")).getModuleOid();
		assertTrue(new Tx(ctx).commit());

		s = db.openSession(ctx, null);
		assertEquals("wiki" + RUN, ((Tool) s.get(Tool.class, oid)).getModuleId());
		// clear() empties the session cache so that each lookup loads from the database; loaded
		// through Module, the object must still be a Tool with its url.
		s.clear();
		assertEquals("http://wiki.example.org", ((Tool) s.get(Module.class, oid)).getUrl());
		s.clear();
		assertEquals(oid, ((Tool) new HQLPersistentEntityHelper(db).fetchEntityObjects(new EntityKey("Tool", db).addValue(oid + "|"), s).get(0)).getModuleOid());
		db.close(s, ctx);

		// changed and deleted by bulk statements over both tables
		ctx = transaction();
		s = db.locateTransactionSession(ctx);
		HQLPersistentEntityHelper hql = new HQLPersistentEntityHelper(db);
		ctx.put("main.hibernate.toolUrl", "http://docs.example.org");
		// The new url is read from the context under main.hibernate.toolUrl, as with the user's
		// rename above.
		hql.modifyObjects("Tool", keys(oid), new PersistentProperty[] { attribute("toolUrl") }, ctx, s);
		assertTrue(new Tx(ctx).commit());
		s = db.openSession(ctx, null);
		assertEquals("http://docs.example.org", ((Tool) s.get(Tool.class, oid)).getUrl());
		hql.deleteObject("Tool", oid, s, ctx);
		db.commit(s, ctx);
		db.close(s, ctx);
		s = db.openSession(ctx, null);
		assertNull(s.get(Module.class, oid));
		// No row left in the Tool table shows that the delete reached the sub-entity's table as
		// well as the module's.
		assertEquals(0, ((Number) s.createSQLQuery("select count(*) from EX_TOOL where TOOL_OID = :oid").setParameter("oid", oid).uniqueResult()).intValue());
		db.close(s, ctx);
	}

	@Test
	public void volatileDatabaseRowsLastTheirSession() throws Exception {
		Map first = ContextFactory.createNewSessionContext();
		// The volatile database keys its rows on the session context held by ThreadLocalContext,
		// so the manager and a session context go on the thread first and are reset in finally.
		ThreadLocalContext.setRTXManager(rtx);
		ThreadLocalContext.setSessionContext(first);
		try {
			HibernateService vdb = HibernateService.get("vdb", rtx);
			Map ctx = ContextFactory.createNewLocalContext();
			Session s = vdb.openSession(ctx, null);
			byte[] data = "attached".getBytes("UTF-8");
			// The Note gets a text and a BLOB attachment; create commits nothing, so vdb.commit
			// follows.
			Integer oid = ((Note) create(vdb, "Note", ctx, s, "noteText", "remember", "attachment", new ByteArrayBLOBData("a.txt", data))).getNoteOid();
			vdb.commit(s, ctx);
			vdb.close(s, ctx);

			// the row of vdb.data.sql and the new one, both of this session
			s = vdb.openSession(ctx, null);
			// in either order: the new row takes the oid after earlier sessions' notes, below or above the script's 1000
			assertEquals(new HashSet(Arrays.asList("Welcome", "remember")), new HashSet(s.createQuery("select n.text from Note n").list()));
			vdb.close(s, ctx);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The attachment is found by file name, field name and the note's key, and must come
			// back as the same bytes.
			rtx.getBLOBService().writeBLOB(BLOBHelper.getRTXBLOBData("a.txt", "attachment", Collections.singletonMap("noteOid", oid), rtx), out);
			assertArrayEquals(data, out.toByteArray());

			// another session sees none of them, and they are deleted when the first one ends
			ThreadLocalContext.setSessionContext(ContextFactory.createNewSessionContext());
			// ctx is unchanged but the thread's session context is new, so these queries run as
			// another session.
			s = vdb.openSession(ctx, null);
			assertTrue(s.createQuery("from Note").list().isEmpty());
			try {
				s.createQuery("from NoSuchEntity").list();
				fail();
			} catch (HibernateException e) {
				// the session's own exception, as Hibernate throws it
			}
			((RTXDisposable) first.get(VolatileDatabaseProvider.VDB_REF_CONTEXT_KEY_PREFIX + "vdb")).dispose();
			// The rows may go later than dispose returns, so the loop polls every 100 ms, at most
			// 100 times, about ten seconds, until the count is zero; the assertion after it fails
			// if rows remain.
			for (int i = 0; i < 100 && ((Number) s.createSQLQuery("select count(*) from EX_NOTE").uniqueResult()).intValue() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, ((Number) s.createSQLQuery("select count(*) from EX_NOTE").uniqueResult()).intValue());
			vdb.close(s, ctx);
		} finally {
			// Clears the thread's manager and session context so that later code on this thread
			// does not see them.
			ThreadLocalContext.resetValues();
		}
	}

	/** An operation context in a transaction on the database, as an operation starting one has it. */
	private static Map transaction() throws Exception {
		// Marks the context as in a transaction and stores a database transaction in it;
		// locateTransactionSession then returns that transaction's session, which Tx commits.
		Map ctx = ContextFactory.createNewLocalContext();
		ctx.put("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE);
		db.createAndStoreDBTransaction(ctx);
		return ctx;
	}

	private static Object create(String entityId, Map ctx, Session s, Object... values) throws Exception {
		return create(db, entityId, ctx, s, values);
	}

	/** Creates an entity object of a database from values given as the request parameters of the entity helper. */
	private static Object create(HibernateService hb, String entityId, Map ctx, Session s, Object... values) throws Exception {
		// The anonymous subclass keeps the LOB persisters the helper registers, so this method can
		// run and close them itself.
		final List lobs = new ArrayList();
		PersistentEntityHelper helper = new PersistentEntityHelper(hb) {
			protected void registerLobPersister(RTXLobPersister lobPersister) {
				lobs.add(lobPersister);
			}
		};
		// values alternates property id and value; with an odd count, values[i + 1] throws
		// ArrayIndexOutOfBoundsException at the last id.
		PersistentProperty[] properties = new PersistentProperty[values.length / 2];
		for (int i = 0; i < values.length; i += 2) {
			String id = (String) values[i];
			// Each value is put under the service id, a dot and the property id, where the helper
			// reads its request parameters, for example main.userName.
			ctx.put(hb.getId() + "." + id, values[i + 1]);
			// An id with a dot, such as User2Group.groupOid, names a role by the part before the
			// dot, User2Group; any other id is an attribute.
			properties[i / 2] = id.indexOf('.') > 0 ? PersistentProperty.createRoleProperty(id.substring(0, id.indexOf('.')), db)
					: attribute(id);
		}
		Object object = helper.create(entityId, properties, Collections.EMPTY_SET, ctx, s);
		// The persisters write their LOB fields after the insert, the flush sends those writes,
		// and only then are their streams closed.
		for (int i = 0; i < lobs.size(); i++) {
			((RTXLobPersister) lobs.get(i)).postUpdateField(s, db);
		}
		s.flush();
		for (int i = 0; i < lobs.size(); i++) {
			((RTXLobPersister) lobs.get(i)).closeStreams();
		}
		// Removes the values so that a later call with the same ctx does not pick them up.
		for (int i = 0; i < values.length; i += 2) {
			ctx.remove(hb.getId() + "." + values[i]);
		}
		return object;
	}

	private static PersistentProperty attribute(String id) throws Exception {
		return PersistentProperty.createAttributeProperty(id, db);
	}

	/**
	 * Each oid becomes a one-element key array, the form that connect, modifyObjects and
	 * deleteObjects take for a key of one column.
	 */
	private static List keys(Object... oids) {
		List keys = new ArrayList();
		for (int i = 0; i < oids.length; i++) {
			keys.add(new Object[] { oids[i] });
		}
		return keys;
	}

	private static Set found(LuceneIndexerService indexer, String field, String word) throws Exception {
		IndexSearcher searcher = new IndexSearcher(indexer.getIndexDirectory("Document"));
		Set oids = new HashSet();
		// TermQuery matches one term exactly, so the word is lowercased first; at most 100 hits
		// are read, each giving its stored docOid.
		ScoreDoc[] hits = searcher.search(new TermQuery(new Term(field, word.toLowerCase())), null, 100).scoreDocs;
		for (int i = 0; i < hits.length; i++) {
			oids.add(searcher.doc(hits[i].doc).get("docOid"));
		}
		searcher.close();
		return oids;
	}

	/** A one-page PDF showing the given text. */
	private static byte[] pdf(String text) throws Exception {
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream content = new PDPageContentStream(pdf, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 12);
		// The text starts 72 points from the left and 700 from the bottom of the page, in 12-point
		// Helvetica, so the indexer can extract it.
		content.moveTextPositionByAmount(72, 700);
		content.drawString(text);
		content.endText();
		content.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.save(out);
		pdf.close();
		return out.toByteArray();
	}

	/** Commits the transactions of an operation context as the runtime does when an operation ends. */
	private static final class Tx extends TransactionHelper {
		Tx(Map operationContext) {
			// Each Tx gets a new, empty session context; only the operation context carries the
			// transaction to commit.
			super(operationContext, ContextFactory.createNewSessionContext(), DataServicesTest.rtx);
		}

		boolean commit() {
			// commitTransaction is protected in TransactionHelper, so this method exposes it to
			// the tests.
			return commitTransaction();
		}
	}
}
