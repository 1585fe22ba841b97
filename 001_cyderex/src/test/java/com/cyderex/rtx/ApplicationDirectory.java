package com.cyderex.rtx;

import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The runtime of the small application in the test resources (rtx-app), started once for all the
 * tests of a run; it finds its resources as a web application does: the file under the
 * application directory, else the file under WEB-INF.
 */
public final class ApplicationDirectory implements RTXResourceLocator {

	private static RTXManager rtx;

	private final File directory;

	private ApplicationDirectory(File directory) {
		this.directory = directory;
	}

	public InputStream getInputStream(String name) throws IOException {
		String path = name.startsWith("/") ? name.substring(1) : name;
		File file = new File(directory, path);
		if (!file.isFile()) {
			file = new File(directory, "WEB-INF/" + path);
		}
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public static synchronized RTXManager rtx() throws Exception {
		if (rtx == null) {
			File directory = new File(ApplicationDirectory.class.getResource("/rtx-app").toURI());
			RuntimeConfiguration configuration = new RuntimeConfiguration("test", "test",
					new ApplicationDirectory(directory), directory.getAbsolutePath());
			configuration.registerLogConfiguration("RTX");
			configuration.loadProperties("WEB-INF/conf/RTXConfig.properties", null);
			configuration.configure();
			RTXApplication application = ApplicationFactory.lookupApplication(null, configuration);
			application.start();
			rtx = application.getRuntimeManager();
		}
		return rtx;
	}
}
