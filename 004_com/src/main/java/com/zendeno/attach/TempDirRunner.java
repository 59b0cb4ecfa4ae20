/*
 * Runs a task while the temp directory points at a given path, then restores the earlier settings.
 */
package com.zendeno.attach;

import java.io.File;
import java.util.concurrent.Callable;

public class TempDirRunner {

    /**
     * Synchronized because TEMP, TMP and the AgentJar temp dir are shared by the whole process.
     * With tempDir null, the task just runs with nothing changed. For example, "C:/work" becomes
     * "C:\work" on Windows, and AgentJar receives "C:\work\" with a trailing separator. The
     * finally block restores the saved TEMP, TMP and jar dir even when the task throws.
     */
    public static synchronized <T> T runWithTempDir(String tempDir, Callable<T> task) throws Exception {
        String oldTemp = null;
        String oldTmp = null;
        String jarDir = null;

        if (tempDir != null) {
            // normalize the directory separators to the platform's
            tempDir = tempDir.replace('\\', File.separatorChar).replace('/', File.separatorChar);
            oldTemp = System.getenv("TEMP");
            oldTmp = System.getenv("TMP");

            jarDir = AgentJar.getTmpDir();
            AgentJar.setTmpDir(tempDir + (tempDir.endsWith(File.separator) ? "" : File.separator));

            NativeAttachHelper.setEnvironmentVariable("TEMP", tempDir);
            NativeAttachHelper.setEnvironmentVariable("TMP", tempDir);
        }

        try {
            return task.call();
        } finally {
            if (tempDir != null) {
                NativeAttachHelper.setEnvironmentVariable("TEMP", oldTemp);
                NativeAttachHelper.setEnvironmentVariable("TMP", oldTmp);
                AgentJar.setTmpDir(jarDir);
            }
        }
    }
}
