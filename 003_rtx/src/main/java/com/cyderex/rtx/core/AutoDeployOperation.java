package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.IdleThread;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Watches for a marker file in the work directory and restarts the runtime when the file appears.
 */
public class AutoDeployOperation implements IdleThread.IOperation {

	private final RTXManager rtx;
	private final File redeployFile;
	
	public AutoDeployOperation(RTXManager rtx) {
		this.rtx = rtx;
		String workDir = rtx.getWorkDirectory();
		String deployDir = rtx.getConfiguration().getStringProperty("redeployDirectory", "");
		String deployFileName = rtx.getConfiguration().getStringProperty("redeployFile", "_redeploy");

		// ensure that exactly one path separator lies between the work
		// directory and the deploy directory
		if (!StringUtils.isBlank(deployDir)) {
			if (workDir.endsWith(File.separator)
					&& deployDir.startsWith(File.separator)) {
				// there are two separators -> remove one
				deployDir = deployDir.substring(File.separator.length());
			} else if (!workDir.endsWith(File.separator)
					&& !deployDir.startsWith(File.separator)) {
				// there is no sepator -> add one
				deployDir = File.separator + deployDir;
			}
		}
		
		// Example with "/" as separator: work dir "/app/", deploy dir "/deploy" and the default
		// name give "/app/deploy/_redeploy".
		redeployFile = new File(workDir + deployDir + File.separator + deployFileName);
		// remove existing file
		if (redeployFile.exists()) {
			redeployFile.delete();
		}
	}

	public boolean execute() {
		if (redeployFile.exists()) {
			// The restart happens only if the marker is deleted, so one marker triggers one
			// restart; if deletion fails, the next call tries again.
			if (redeployFile.delete()) {
				rtx.stop();
				rtx.start();
				return false;
			}
		}
		return true;
	}
}
