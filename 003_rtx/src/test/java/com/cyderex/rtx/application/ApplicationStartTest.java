/*
 * Tests the life cycle of the test application. Looked up from its directory and started, the
 * runtime must report a start time, Locale.US as default locale and at least two loaded services,
 * and none once stopped. A copy of the directory without datamodel.xml must be refused at lookup
 * with an RTXException whose cause tells that the datamodel could not be initialised.
 */
package com.cyderex.rtx.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The runtime of an application directory starts, answers its services and stops.
 */
public class ApplicationStartTest {

	@Test
	public void startsAnswersAServiceAndStops() throws Exception {
		RTXApplication application = TestApplication.lookup(TestApplication.directory());
		RTXManager rtx = application.getRuntimeManager();
		application.start();
		// Stopping in finally keeps a failed assertion from leaving the application running.
		try {
			assertTrue(rtx.getStartTimeMillis() > 0);
			assertEquals(Locale.US, rtx.getLocalizationService().getDefaultLocale());
			assertTrue(rtx.getStatistics().getLoadedServices() >= 2);
		} finally {
			application.stop();
		}
		// Checked after stop, when every service must be unloaded.
		assertEquals(0, rtx.getStatistics().getLoadedServices());
	}

	@Test
	public void withoutDatamodelTheApplicationIsRefused() throws Exception {
		// The copy lives next to the test application's directory, so datamodel.xml is the only
		// difference.
		File copy = new File(TestApplication.directory().getParentFile(), "no-datamodel");
		FileUtils.copyDirectory(TestApplication.directory(), copy);
		new File(copy, "datamodel.xml").delete();
		try {
			// The lookup alone must fail; start is never called.
			TestApplication.lookup(copy);
			fail();
		} catch (RTXException e) {
			// The message is checked on the cause, not on the RTXException itself.
			assertEquals("Unable to init the datamodel", e.getCause().getMessage());
		}
	}
}
