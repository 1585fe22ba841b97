/*
 * Three tests drive the running example server over HTTP. Each posts a category document built by
 * category and then checks the answer, the stored rows or the exported XML. The call helper keeps
 * the last response body in the body field, so an assertion on body always refers to the request
 * just made. plain normalizes the exported XML so that literal comparisons ignore namespaces,
 * prefixes and whitespace between tags. RUN is appended to every category name so that a rerun
 * against the same database finds only its own rows.
 */
package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.Test;

/**
 * The catalog's XML import and export, and the scheduled catalog job and its status, through the
 * example's REST services on its Derby database.
 */
public class JobsAndXmlTest {

	/** Makes the names of this run unique, as the database outlives the run. */
	private static final String RUN = "r" + Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Set by call, and directly by the multipart test, before any assertion reads it; JUnit 4
	 * creates a new instance for each test method, so it never carries over between tests.
	 */
	private String body;

	@Test
	public void aCategoryDocumentIsImportedAsRowsExportedAndRefusedWhenItBreaksTheSchema() throws Exception {
		// This exact string is expected again inside the export, so element order and number
		// formatting must match what the export writes once plain has removed whitespace.
		String products = "<product><name>Atlas</name><price>12.50</price></product><product><name>Novel</name><price>8.00</price></product>";
		assertEquals(200, call("POST", "/ws/catalog/categories", category("Books " + RUN, products)));
		// The match check runs first: if no oid is present, replaceAll below would return the
		// whole body unchanged instead of failing.
		assertTrue(body, body.matches("(?s).*<categoryOid[^>]*>\\d+</categoryOid>.*"));
		String oid = body.replaceAll("(?s).*<categoryOid[^>]*>(\\d+)</categoryOid>.*", "$1");
		// A separate Hibernate session on the "main" database confirms that the import committed
		// both products under the category's name; finally closes the session even when the count
		// differs.
		Session session = HibernateService.get("main", ExampleServer.rtx()).getSessionFactory().openSession();
		try {
			assertEquals(2L, ((Number) session.createQuery("select count(*) from Product p where p.category.categoryName = :name")
					.setParameter("name", "Books " + RUN).uniqueResult()).longValue());
		} finally {
			session.close();
		}
		// "cheap" is not a decimal, so schema validation is expected to refuse the whole document
		// with 400 and the quoted message.
		assertEquals(400, call("POST", "/ws/catalog/categories", category("Bad " + RUN, "<product><name>Atlas</name><price>cheap</price></product>")));
		assertTrue(body, body.contains("The value 'cheap' is not compatible with XSD type decimal"));
		// The export carries namespace declarations and prefixes; plain strips them so the literal
		// category element can be compared.
		assertEquals(200, call("GET", "/ws/catalog/categories/" + oid, null));
		assertTrue(body, plain(body).contains("<category><name>Books " + RUN + "</name><description>Paper</description>"
				+ products + "</category>"));
	}

	@Test
	public void aCategoryDocumentIsImportedFromTheFirstPartOfAMultipartRequest() throws Exception {
		String products = "<product><name>Globe</name><price>30.00</price></product>";
		// ExampleServer.call is used directly because call fixes the content type to
		// application/xml. The hand-built body has boundary XYZ: first the XML category, then an
		// octet-stream part holding one byte "x", which the import must ignore.
		HttpURLConnection connection = ExampleServer.call("POST", "/ws/catalog/categories", "multipart/mixed; boundary=XYZ",
				"--XYZ\r\nContent-Type: application/xml; charset=UTF-8\r\n\r\n" + category("Globes " + RUN, products)
						+ "\r\n--XYZ\r\nContent-Type: application/octet-stream\r\n\r\nx\r\n--XYZ--\r\n");
		body = ExampleServer.body(connection);
		assertEquals(body, 200, connection.getResponseCode());
		assertTrue(body, body.matches("(?s).*<categoryOid[^>]*>\\d+</categoryOid>.*"));
		String oid = body.replaceAll("(?s).*<categoryOid[^>]*>(\\d+)</categoryOid>.*", "$1");
		assertEquals(200, call("GET", "/ws/catalog/categories/" + oid, null));
		assertTrue(body, plain(body).contains("<category><name>Globes " + RUN + "</name><description>Paper</description>" + products + "</category>"));
	}

	@Test
	public void theCatalogJobRunsOnItsTriggerAndReportsItsStatus() throws Exception {
		// The JSON must match exactly: key order, one trigger, and one next fire time made only of
		// digits, '-', 'T', ':', '.', '+' or 'Z'.
		assertEquals(200, call("GET", "/ws/scheduler/jobs/catalogJob", null));
		assertTrue(body, body.matches("\\{\"instanceId\":\"catalogJob\",\"group\":\"example\",\"triggers\":\\[\"catalogJobTrigger\"\\],\"nextFireTimes\":\\[\"[-0-9T:.+Z]+\"\\]\\}"));
		// An empty product list is enough, as only the name is looked for in the job's export.
		assertEquals(200, call("POST", "/ws/catalog/categories", category("Maps " + RUN, "")));
		File export = new File(ExampleServer.rtx().getUploadDirectory(), "catalog-export.xml");
		String content = "";
		// Polls every 250 ms for up to 20 s until the export file in the upload directory holds
		// the new name. A file that does not exist yet reads as empty so the loop keeps waiting,
		// and after a timeout the assertion shows the last content read.
		for (long end = System.currentTimeMillis() + 20000; !content.contains("Maps " + RUN) && System.currentTimeMillis() < end; Thread.sleep(250))
			content = export.exists() ? FileUtils.readFileToString(export, "UTF-8") : "";
		assertTrue(content, plain(content).contains("<name>Maps " + RUN + "</name>"));
	}

	/** The XML without namespace declarations and prefixes, and without whitespace between tags. */
	private static String plain(String xml) {
		// For example, "<c:a xmlns:c=\"u\">\n  <c:b/></c:a>" loses the whitespace between tags,
		// then the xmlns attribute, then the prefixes after "<" and "</", which gives
		// "<a><b/></a>"; other attributes are kept.
		return xml.replaceAll(">\\s+<", "><").replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "").replaceAll("<(/?)\\w+:", "<$1");
	}

	private static String category(String name, String products) {
		// Name and products are inserted unescaped, so the name must hold no markup characters and
		// products must be well-formed elements in the default namespace urn:example:catalog.
		return "<category xmlns=\"urn:example:catalog\"><name>" + name + "</name><description>Paper</description>" + products + "</category>";
	}

	/**
	 * Sends application/xml even for a GET with null content. It stores the body before returning
	 * the status, so the caller's assertion can use body as its message.
	 */
	private int call(String method, String path, String content) throws Exception {
		HttpURLConnection connection = ExampleServer.call(method, path, "application/xml", content);
		body = ExampleServer.body(connection);
		return connection.getResponseCode();
	}
}
