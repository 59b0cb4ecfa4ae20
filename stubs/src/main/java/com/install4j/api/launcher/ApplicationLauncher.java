// Stand-in for the installer runtime's com.install4j.api.launcher.ApplicationLauncher (not the real product): only the members this project calls.
package com.install4j.api.launcher;

import java.awt.Window;
import java.io.IOException;

/**
 * Starts other applications of the installation (installers, updaters, wizards) by their id.
 * Those applications are made by the installer builder and are not part of this build, so no
 * application id can be resolved here.
 */
public class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    public static void launchApplication(String applicationId, String[] arguments, boolean blocking, Callback callback) throws IOException {
        throw new IOException("application " + applicationId + " is not available: no installer runtime");
    }

    /**
     * Runs the application in this JVM. As it is not available, the callback is told at once
     * that it exited with status 1.
     */
    public static void launchApplicationInProcess(String applicationId, String[] arguments, Callback callback,
                                                  WindowMode windowMode, Window parentWindow) {
        System.err.println("application " + applicationId + " is not available: no installer runtime");
        if (callback != null) {
            callback.exited(1);
        }
    }

    public enum WindowMode {
        FRAME,
        DIALOG
    }

    public interface Callback {

        void exited(int exitValue);

        void prepareShutdown();

        default ProgressListener createProgressListener() {
            return null;
        }
    }

    /**
     * Progress of a launched installer application.
     */
    public interface ProgressListener {

        void screenActivated(String screenId);

        void actionStarted(String actionId);

        void statusMessage(String message);

        void detailMessage(String message);

        void percentCompleted(int percent);

        void secondaryPercentCompleted(int percent);

        void indeterminateProgress(boolean indeterminate);
    }
}
