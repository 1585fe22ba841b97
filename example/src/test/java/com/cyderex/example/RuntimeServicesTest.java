/*
 * Each test takes the runtime started by ExampleServer.rtx() and calls one service in-process,
 * without HTTP. The context helper builds local contexts from key and value pairs, and
 * createNewSessionContext supplies a fresh session map where one is needed. The localization test
 * replaces every BundleData row, and the redeploy test restarts the runtime that the other tests
 * also use. The logging test and the monitor test set thread-local values and check that they are
 * cleared again.
 */
package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.example.data.BundleData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.MonitorService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.excel.WorkbookFactory;
import com.cyderex.rtx.excel.WorkbookHelper;
import com.cyderex.rtx.groovy.BlockedMemberException;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.NDC;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.dom4j.Document;
import org.hibernate.Session;
import org.junit.Test;

/**
 * The services of the runtime the example starts, one test each: localization, validation, scripts,
 * transforms, workbooks, logging, redeploy and the monitor. The page, form unit, script library,
 * script database and transforms they use are test resources (src/test/resources), which
 * the example's resource locator finds through the class loader.
 */
public class RuntimeServicesTest {

	/**
	 * Arguments alternate key, value: context("age", "old") gives {age=old}. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map context(Object... keysAndValues) {
		Map context = ContextFactory.createNewLocalContext();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			context.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return context;
	}

	@Test
	public void aMessageIsGivenInTheLocaleChosenForTheRequest() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		RTXLocalizationService i18n = rtx.getLocalizationService();
		Map session = ContextFactory.createNewSessionContext();
		// From the candidates Germany and Italy the service returns Italy, and it records the
		// language "it" in the session under LanguageISOCtxParam.
		Locale locale = i18n.getLocale(Arrays.asList(Locale.GERMANY, Locale.ITALY), context(), session);
		assertEquals(Locale.ITALY, locale);
		assertEquals("it", session.get("LanguageISOCtxParam"));
		I18NBundle bundle = (I18NBundle) rtx.getApplicationContext().get(I18NBundle.CONTEXT_KEY);
		assertEquals("Benvenuto, Ada", bundle.getMessage(locale, "greeting", new Object[] {"Ada"}));
		// The "date" localizer turns the ISO date 2024-03-01 into 01/03/2024, day first, using the
		// pattern for the chosen locale.
		assertEquals("01/03/2024", LocalizationHelper.getLocalizer("date").localize("2024-03-01", locale,
				i18n.getPattern("date", locale)));

		// _i18n stores the bundle in the database: a message stored there, once refreshed
		String farewell = "Arrivederci " + System.currentTimeMillis();
		Session db = HibernateService.get("main", rtx).getSessionFactory().openSession();
		db.beginTransaction();
		// Every BundleData row is deleted, then the transaction is committed before the refresh,
		// so refreshBundleData reads exactly this one row.
		db.createQuery("delete from BundleData").executeUpdate();
		BundleData row = new BundleData();
		row.setBundleDataLocale("it_IT");
		row.setBundleDataKey("farewell");
		row.setBundleDataMessage(farewell);
		db.save(row);
		db.getTransaction().commit();
		db.close();
		assertTrue(i18n.refreshBundleData());
		assertEquals(farewell, bundle.getMessage(locale, "farewell"));
	}

	@Test
	public void aBadFieldValueIsRefusedWithTheRuleErrorAndAGoodOneAccepted() throws Exception {
		RTXPageService page = ExampleServer.rtx().getPageService("svcPage");
		// "old" is not an int: exactly one error is expected, with the XSD int key and the field
		// age, and svcAgeRequired.inputs lists age as its first input.
		Map pageContext = context("age", "old");
		page.computePage(pageContext, ContextFactory.createNewSessionContext());
		RTXForm form = (RTXForm) pageContext.get("svcForm");
		assertEquals(1, form.getValidationErrors().size());
		ValidationError error = (ValidationError) form.getValidationErrors().get(0);
		assertEquals("XsdTypeValidationRule.invalid.int", error.get(ValidationError.BUNDLE_KEY));
		assertEquals("age", error.get(ValidationError.FIELD_NAME_ARG));
		assertEquals("age", ((String[]) pageContext.get("svcAgeRequired.inputs"))[0]);

		pageContext = context("age", "42");
		page.computePage(pageContext, ContextFactory.createNewSessionContext());
		assertTrue(((RTXForm) pageContext.get("svcForm")).getValidationErrors().isEmpty());

		// With no age at all, the first error comes from the AgeRequired rule instead of the type
		// check.
		pageContext = context();
		page.computePage(pageContext, ContextFactory.createNewSessionContext());
		error = (ValidationError) ((RTXForm) pageContext.get("svcForm")).getValidationErrors().get(0);
		assertEquals("AgeRequired.error", error.get(ValidationError.BUNDLE_KEY));
	}

	@Test
	public void conditionScriptsDecideAndTheSandboxRefusesBlockedMembers() throws Exception {
		RTXPageService page = ExampleServer.rtx().getPageService("svcPage");
		Map session = ContextFactory.createNewSessionContext();
		Map pageContext = context("age", "20");
		page.computePage(pageContext, session);
		// The page is computed first so the condition sees the parsed age: 20 is adult, 12 is not.
		assertTrue(page.evaluateCondition("adult", null, pageContext, session));
		pageContext = context("age", "12");
		page.computePage(pageContext, session);
		assertFalse(page.evaluateCondition("adult", null, pageContext, session));
		try {
			// closeSession makes the page's script reach a blocked member. The sandbox must wrap a
			// BlockedMemberException in an RTXException; getting past the call means the script
			// ran unblocked.
			page.computePage(context("closeSession", Boolean.TRUE), session);
			throw new AssertionError("The session was closed");
		} catch (RTXException e) {
			assertTrue(e.getCause() instanceof BlockedMemberException);
		}
	}

	@Test
	public void anXmlDocumentIsTransformedWithXslAndWithAGroovyTemplate() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		Document order = XMLUtils.parse("<order><line item='pen'/><line item='ink'/></order>");
		Map parameters = new HashMap();
		// An array parameter under "tags.array": its second entry is expected as the second tag
		// element of the output.
		parameters.put("tags.array", new String[] {"gift", "urgent"});
		XMLTransformer.Result result = new XMLTransformer("WEB-INF/transforms/svc.xsl", rtx).transform(order,
				parameters, null, null, null);
		assertEquals("ink", result.getDocument().valueOf("/lines/line[2]/@item"));
		assertEquals("urgent", result.getDocument().valueOf("/lines/tag[2]"));
		// The XSL output parameter arrives as a list holding the string "2"; the Groovy template
		// below yields the integer 2.
		assertEquals(Collections.singletonList("2"), result.getOutputParameters().get("count"));

		result = new XMLTransformer("WEB-INF/transforms/svc.template", rtx).transform(order,
				Collections.singletonMap("customer", "Ada"), null, context(), context());
		assertEquals("Ada", result.getDocument().valueOf("/lines/@customer"));
		assertEquals("pen", result.getDocument().valueOf("/lines/line[1]/@item"));
		assertEquals(Collections.singletonList(2), result.getOutputParameters().get("count"));
	}

	@Test
	public void workbooksAreWrittenAndReadBack() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		// The same write-and-read steps run for XLS and then XLSX, so index 1 is the XLSX
		// workbook.
		Workbook[] workbooks = {WorkbookFactory.createXLSWorkbook(), WorkbookFactory.createXLSXWorkbook()};
		for (int i = 0; i < workbooks.length; i++) {
			WorkbookHelper helper = new WorkbookHelper(workbooks[i], rtx);
			Sheet sheet = helper.createSheet("Orders");
			// A named style, configured from the property map and fetched again by the name "date"
			// when applied to C1.
			CellStyle style = helper.createNewStyle("date");
			Map properties = new HashMap();
			properties.put("dataFormat", "dd/mm/yyyy");
			properties.put("font-weight", "bold");
			properties.put("background", "#FFCC00");
			properties.put("border", "bottom");
			helper.configureStyle(style, properties);
			helper.setCellValue(WorkbookHelper.getCell(sheet, "A1"), "pen");
			// Written as the text "12" and read back as the integer 12 through the "integer" type.
			helper.setCellValue(WorkbookHelper.getCell(sheet, "B1"), "12");
			Cell date = WorkbookHelper.getCell(sheet, "C1");
			// The ISO date string is expected back as a java.sql.Date for that day, and its cell's
			// font as bold from font-weight.
			helper.setCellValue(date, "2024-03-01");
			date.setCellStyle(helper.getStyle("date"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbooks[i].write(out);

			WorkbookHelper read = new WorkbookHelper(new ByteArrayInputStream(out.toByteArray()), rtx);
			assertEquals(i == 1, read.isXLSXWorkbook());
			// The workbook is read through the helper's wb field.
			Sheet readSheet = read.wb.getSheet("Orders");
			assertEquals("pen", read.getCellValue(WorkbookHelper.getCell(readSheet, "A1")));
			assertEquals(12, read.getCellValue(WorkbookHelper.getCell(readSheet, "B1"), "integer"));
			Cell readDate = WorkbookHelper.getCell(readSheet, "C1");
			assertEquals(Date.valueOf("2024-03-01"), read.getCellValue(readDate));
			assertEquals(Font.BOLDWEIGHT_BOLD, read.wb.getFontAt(readDate.getCellStyle().getFontIndex()).getBoldweight());
		}
	}

	@Test
	public void aJobLineIsFilteredIntoItsFileWithItsSession() throws Exception {
		File jobs = new File(ExampleServer.rtx().getLogDirectory(), "example-jobs.log");
		// nanoTime keeps the mark unique, so lines written by earlier runs cannot match.
		String mark = "line " + System.nanoTime();
		// Session context, session id S42 and the WR_JOB NDC entry are set before logging. Only
		// the line logged while WR_JOB is pushed should reach the jobs file, as "[S42] [Job]"; the
		// line after the pop must not.
		ThreadLocalContext.setSessionContext(context());
		ThreadLocalContext.setSessionId("S42");
		NDC.push("WR_JOB");
		try {
			LogFactory.getLog("com.cyderex.example.Job").info("job " + mark);
		} finally {
			NDC.pop();
		}
		LogFactory.getLog("com.cyderex.example.Job").info("request " + mark);
		// Clears the thread-local session values so later tests on this thread do not see S42.
		ThreadLocalContext.resetValues();
		String log = FileUtils.readFileToString(jobs);
		assertTrue(log, log.contains("INFO  [S42] [Job] job " + mark));
		assertFalse(log.contains("request " + mark));
	}

	@Test
	public void theRedeployFileRestartsTheRuntime() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		long started = rtx.getStartTimeMillis();
		File redeploy = new File(rtx.getWorkDirectory(), "_redeploy");
		// Touching _redeploy in the work directory triggers a restart, which is polled every 100
		// ms for up to 10 s. Afterwards the file is expected to be gone and the services available
		// again.
		FileUtils.touch(redeploy);
		for (int i = 0; i < 100 && rtx.getStartTimeMillis() == started; i++) {
			Thread.sleep(100);
		}
		assertTrue(rtx.getStartTimeMillis() > started);
		assertFalse(redeploy.exists());
		assertNotNull(rtx.getLocalizationService());
	}

	@Test
	public void aMonitorTrackIsRecorded() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		MonitorService monitor = MonitorService.get(rtx);
		Map operation = context();
		// request.begin puts a tracker into the operation map and "request" into the thread-local
		// TRACKER. request.end removes both and logs a "[request] request done in N ms" line,
		// which must end the monitor log apart from trailing whitespace.
		monitor.track("request.begin", operation);
		assertNotNull(operation.get(MonitorService.TRACKER_CONTEXT_KEY));
		assertEquals("request", ThreadLocalContext.getValue("TRACKER"));
		monitor.track("request.end", operation);
		assertNull(ThreadLocalContext.getValue("TRACKER"));
		assertNull(operation.get(MonitorService.TRACKER_CONTEXT_KEY));
		String log = FileUtils.readFileToString(new File(rtx.getLogDirectory(), "example-monitor.log"));
		assertTrue(log, log.matches("(?s).*\\[request\\] request done in \\d+ ms\\s*"));
		// At least two loaded services must have been counted.
		assertTrue(rtx.getStatistics().getLoadedServices() >= 2);
	}
}
