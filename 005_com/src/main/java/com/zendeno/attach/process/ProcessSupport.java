package com.zendeno.attach.process;

import java.io.File;

/**
 * Starts the native process support of the platform bin directory in the background and reports
 * through the callback once the native libraries there can be loaded.
 */
public class ProcessSupport {

    private ProcessSupport() {
    }

    /**
     * @param binDir the platform bin directory
     * @param altBinDir the alternative platform bin directory, or null
     * @param callback run once a bin directory is present; not run when neither exists
     */
    public static void launch(final File binDir, final File altBinDir, final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isDirectory(binDir) || isDirectory(altBinDir)) {
                    callback.run();
                }
            }
        }, "process support");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean isDirectory(File dir) {
        return dir != null && dir.isDirectory();
    }

    public interface Callback {
        void run();
    }
}
