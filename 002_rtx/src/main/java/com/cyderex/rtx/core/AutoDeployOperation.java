/*
 * Idle-time task that restarts the manager when a marker file appears in a configured directory
 * under the work directory. The file is deleted before the restart, so each marker triggers one
 * restart.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.IdleThread;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AutoDeployOperation implements IdleThread.IOperation {

    private final RTXManager rtx;
    private final File redeployFile;

    public AutoDeployOperation(RTXManager rtx) {
        this.rtx = rtx;
        String workDir = rtx.getConfiguration().getWorkDirectory();
        String path = rtx.getConfiguration().getStringProperty("redeployDirectory", "");
        String fileName = rtx.getConfiguration().getStringProperty("redeployFile", "_redeploy");
        if (!StringUtils.isBlank(path)) {
            // Keeps exactly one separator between workDir and path: work dir "/w" with path "r"
            // gives "/w/r", and "/w/" with "/r" also gives "/w/r".
            if (workDir.endsWith(File.separator) && path.startsWith(File.separator))
                path = path.substring(File.separator.length());
            else if (!workDir.endsWith(File.separator) && !path.startsWith(File.separator))
                path = File.separator + path;
        }
        this.redeployFile = new File(workDir + path + File.separator + fileName);
        // A marker left over from an earlier run is deleted so that it does not cause an immediate
        // restart.
        if (redeployFile.exists())
            redeployFile.delete();
    }

    @Override
    public boolean execute() {
        // The stop and start happen only when deleting the file succeeds, and in that case the
        // method returns false instead of true.
        if (redeployFile.exists() && redeployFile.delete()) {
            rtx.stop();
            rtx.start();
            return false;
        }
        return true;
    }

}
