package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXResourceLocator;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Test helper: the runtime of a small application directory, as the start builds it. The
 * directory rtxapp of the test resources is read from target/test-classes, and it is also the work
 * directory, so that logs go below target/.
 */
public final class TestApplication implements RTXResourceLocator {

	private static RTXApplication shared;

	private final File directory;

	private TestApplication(File directory) {
		this.directory = directory;
	}

	/**
	 * As a web application finds them: a leading "/" is stripped, the file under the directory,
	 * else under its WEB-INF; a name that is neither gives null.
	 */
	public InputStream getInputStream(String name) throws IOException {
		File file = new File(directory, StringUtils.removeStart(name, "/"));
		if (!file.isFile()) {
			file = new File(directory, "WEB-INF/" + StringUtils.removeStart(name, "/"));
		}
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/** target/test-classes/rtxapp of the module under test, which comes first on the class path */
	public static File directory() throws Exception {
		return new File(TestApplication.class.getResource("/rtxapp").toURI());
	}

	/** A new application over the directory, not started. */
	public static RTXApplication lookup(File directory) throws RTXException {
		RuntimeConfiguration configuration = new RuntimeConfiguration("rtxapp", "rtxapp",
				new TestApplication(directory), directory.getAbsolutePath());
		configuration.registerLogConfiguration("RTX");
		configuration.loadProperties("WEB-INF/conf/RTXConfig.properties", null);
		configuration.configure();
		return ApplicationFactory.lookupApplication(null, configuration);
	}

	/** The started runtime of rtxapp that the tests of a run share. */
	public static synchronized RTXManager rtx() throws Exception {
		if (shared == null) {
			shared = lookup(directory());
			shared.start();
		}
		return shared.getRuntimeManager();
	}
}
