/*
 * Coordinates update checks, downloads and installs between a host application and an update
 * service, holding all state in static fields set by start. start picks the mock or real service
 * from a system property and, when checks are enabled and auto-update is on, either reports an
 * update already downloaded or checks for one in the background. When the user clicks a state, the
 * host calls handleState: AVAILABLE leads to a download prompt and DOWNLOADED to an install
 * prompt, each reporting new states back through host.setState. launch starts an external program,
 * and a lock flag stops a second launch while one is under way.
 */
package com.welneria.framework.update;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.CascadingFrame;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class UpdateManager {

    /**
     * Read once at class load; true selects MockUpdateService and skips the host's enabled check.
     */
    private static final boolean mockUpdates = Boolean.getBoolean("ejt.mockUpdate");

    /**
     * Null until start runs; most methods below dereference host or service, so start must come
     * first.
     */
    private static UpdateHost host;
    private static UpdateService service;
    /**
     * Written only in the check worker's done method, on the event thread, and read by
     * UpdateState.getMessage.
     */
    private static UpdateDescriptorEntry availableEntry;

    private static final Object lock = new Object();
    /**
     * Guarded by lock; true while a launch holds the right to run.
     */
    private static boolean launching = false;

    static final String VERSION_PLACEHOLDER = "@VERSION@";

    public static void start(UpdateHost updateHost) {
        // Later calls are ignored, so the first host and service stay in place.
        if (host != null) {
            return;
        }

        host = updateHost;

        // The service is created even when checks are disabled, so later calls still find one.
        service = mockUpdates ? new MockUpdateService() : new DefaultUpdateService();

        boolean enabled = mockUpdates || updateHost.isUpdateCheckEnabled();
        if (!enabled) {
            return;
        }

        // initialize update handling
        if (service.isAutoUpdateEnabled()) {
            // An update already downloaded is reported quietly and no new check is made.
            if (isUpdateDownloaded()) {
                applyState(UpdateState.DOWNLOADED, true);
            } else {
                checkForUpdates();
            }
        }
    }

    /**
     * Launches the specified application with the given arguments, but protects against multiple simultaneous
     * starts by synchronizing on the lock.
     *
     * @param applicationPath   path to the application to start
     * @param args  arguments for the application that can be null.
     * @param waitForExit   whether to release lock on exit
     *
     * @return {@code true} if successful, or {@code false} if it could not acquire the lock
     * @throws IOException if launching the application fails
     */
    public static boolean launch(String applicationPath, String[] args, boolean waitForExit) throws IOException {
        // Test-and-set under the lock lets one caller proceed; others get false at once instead of
        // waiting.
        synchronized (lock) {
            if (launching) {
                return false;
            } else {
                launching = true;
            }
        }

        try {
            // build argument list
            List<String> argList = new ArrayList<>();
            if (args != null) {
                argList.addAll(Arrays.asList(args));
            }

            // The host's extra arguments go after the caller's; a null list adds nothing.
            List<String> extraArgs = host.getExtraArguments();
            if (extraArgs != null) {
                argList.addAll(extraArgs);
            }

            // launch
            ApplicationLauncher.launchApplication(applicationPath, argList.toArray(new String[0]), waitForExit, new ApplicationLauncher.Callback() {
                @Override
                public void exited(int exitValue) {
                    // Without waitForExit, the lock stays held until the launched program exits;
                    // with it, the finally block below releases it.
                    if (!waitForExit) {
                        releaseLock();
                    }
                }

                @Override
                public void prepareShutdown() {
                    // The host's installer hook must run on the event thread; if that is the
                    // calling thread, it runs directly, because queuing and waiting there would
                    // never finish.
                    Runnable cmd = host::runInstaller;
                    // if on dispatch thread then perform immediately (because that is the thread that is blocked)
                    if (EventQueue.isDispatchThread()) {
                        cmd.run();
                    } else {
                        // else queue and wait for event to be processed
                        try {
                            // Blocks this callback until the host has run the hook; failures are
                            // printed, not rethrown.
                            EventQueue.invokeAndWait(cmd);
                        } catch (InterruptedException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            // A failed launch frees the lock before rethrowing; with waitForExit the finally block
            // clears it again, which only sets the flag false once more.
            releaseLock();
            throw e;
        } finally {
            if (waitForExit) {
                // release lock after app exits
                releaseLock();
            }
        }

        return true;
    }

    /**
     * Public so callers can clear the flag themselves.
     */
    public static void releaseLock() {
        synchronized (lock) {
            launching = false;
        }
    }

    /**
     * Handles user interaction with the specified update state.
     * 
     * @param state			the state
     * @return	true if a state transition is being performed
     */
    public static boolean handleState(UpdateState state) {
        // Returns true only when a download has started; every other state or choice returns
        // false.
        switch (state) {
        case AVAILABLE:
            return promptDownload();
        case DOWNLOADED:
            return promptInstall();
        default:
            return false;
        }
    }

    static UpdateHost getHost() {
        return host;
    }

    static UpdateDescriptorEntry getAvailableEntry() {
        return availableEntry;
    }

    private static boolean isUpdateDownloaded() {
        return service.isDownloaded();
    }

    private static void checkForUpdates() {
        if (!isCheckAllowed()) {
            return;
        }

        // The fetch runs off the event thread; done runs on it, so availableEntry and
        // host.setState are updated there.
        new SwingWorker<UpdateDescriptorEntry, Void>() {
            @Override
            protected UpdateDescriptorEntry doInBackground() throws Exception {
                return fetchDescriptorInBackground();
            }

            @Override
            protected void done() {
                try {
                    UpdateDescriptorEntry entry = get();
                    // Archive entries are accepted only as single bundles, and entries the service
                    // ignores are dropped. An ignored version is still set to AVAILABLE, but
                    // quietly, so the user gets no alert.
                    if (entry != null && (!entry.isArchive() || entry.isSingleBundle()) && !service.isEntryIgnored(entry)) {
                        availableEntry = entry;
                        applyState(UpdateState.AVAILABLE, service.isVersionIgnored(entry.getNewVersion()));
                    }
                } catch (ExecutionException ee) {
                    Throwable ex = ee.getCause();
                    // A user cancel is silent; other failures are logged to stderr and leave the
                    // state unchanged.
                    if (ex instanceof UserCanceledException) {
                        // ignored
                    } else {
                        System.err.println("Could not check update");
                        ex.printStackTrace();
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            private UpdateDescriptorEntry fetchDescriptorInBackground() throws UserCanceledException, IOException {
                return service.fetchUpdateEntry();
            }
        }.execute();
    }

    private static boolean isCheckAllowed() {
        return service.canCheckForUpdates();
    }

    private static boolean promptDownload() {
        UpdateAction action = FrameworkApplication.getInstance().showOptionDialog(CascadingFrame.getActiveWindow(),
                "New version available", "Do you want to download the new version in the background?",
                UpdateAction.DOWNLOAD, UpdateAction.CANCEL, JOptionPane.QUESTION_MESSAGE);
        // Each choice is handled; any other value throws.
        switch (action) {
        case DOWNLOAD:
            return startDownload();
        case CHANGELOG:
            try {
                // The changelog opens in the browser and the state stays AVAILABLE; a malformed
                // URL is only printed.
                Util.showUrl(new URL(host.getChangelogUrl()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return false;
        case CANCEL:
            // Cancel does not simply close: it offers to turn off automatic checks.
            return disableAutoCheck();
        default:
            throw new IllegalArgumentException(action.name());
        }
    }

    private static boolean disableAutoCheck() {
        // turn off update checking
        AutoUpdatePrompt turnOff = FrameworkApplication.getInstance().showOptionDialog(CascadingFrame.getActiveWindow(),
                "Turn off auto-update checking",
                "Do you want to turn off auto-update checking and hide this message in the status bar?",
                AutoUpdatePrompt.KEEP, AutoUpdatePrompt.KEEP, JOptionPane.QUESTION_MESSAGE);
        // Only an explicit TURN_OFF disables checks; this informs the user with the host's help
        // text and clears the status to NONE. Either way the method returns false.
        if (turnOff.isTurnOff()) {
            service.setAutoUpdateEnabled(false);
            FrameworkApplication.getInstance().showMessage(CascadingFrame.getActiveWindow(), "Update checks turned off",
                    FrameworkApplication.getInstance().getApplicationName() + " will not check for updates anymore.\n\n"
                            + host.getHelpText(),	JOptionPane.INFORMATION_MESSAGE);
            setState(UpdateState.NONE);
        }
        return false;
    }

    private static boolean startDownload() {
        // DOWNLOADING is shown with an alert before the worker starts, and true is returned at
        // once while the download continues.
        setState(UpdateState.DOWNLOADING);

        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return downloadInBackground();
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        // DOWNLOADED only if the service reports the file present, otherwise NONE;
                        // the return skips the fallback to AVAILABLE below.
                        setState(service.isDownloaded() ? UpdateState.DOWNLOADED : UpdateState.NONE);
                        return;
                    } else {
						// The service said the download did not finish; after this message the
						// state falls back to AVAILABLE.
						FrameworkApplication.getInstance().showMessage(CascadingFrame.getActiveWindow(), "Download error",
								"The installer could not be downloaded. Please check the interactive updater under\n\nHelp->Check For Update\n\nfor more information.",
								JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    // get wraps a failure from the background download, so the cause's message is
                    // shown when there is one; the state then falls back to AVAILABLE.
                    Throwable cause = e.getCause();
                    String msg = cause != null ? cause.getMessage() : e.getMessage();
					FrameworkApplication.getInstance().showMessage(CascadingFrame.getActiveWindow(), "Download error",
							"The installer could not be downloaded. The error message is:\n\n" + msg
									+ "\n\n" + "Please make sure that you have a connection to the internet",
							JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
                // downloaded with error; revert to available
                setState(UpdateState.AVAILABLE);
            }

            private Boolean downloadInBackground() throws IOException {
                service.downloadUpdate();
                // The result is the service's downloaded flag, not the download call itself; an
                // IOException from the call reaches done through get.
                return isUpdateDownloaded();
            }
        }.execute();
        return true;
    }

    private static boolean promptInstall() {
        InstallPrompt result = FrameworkApplication.getInstance().showOptionDialog(CascadingFrame.getActiveWindow(),
                "New version downloaded", "Do you want to install the new version now?",
                InstallPrompt.INSTALL, InstallPrompt.CANCEL, JOptionPane.QUESTION_MESSAGE);
        // Cancel here also offers to turn off automatic checks.
        switch (result) {
        case INSTALL:
            return installNow();
        case CANCEL:
            return disableAutoCheck();
        default:
            throw new IllegalArgumentException(result.name());
        }
    }

    private static boolean installNow() {
        // Installs only if a download is present and the host allows it now; otherwise nothing
        // happens and the state stays DOWNLOADED.
        if (isUpdateDownloaded() && host.isInstallAllowed()) {
            service.installUpdate();
        }
        return false;
    }

    private static void setState(UpdateState state) {
        // State changes made from user actions always alert the user.
        applyState(state, false);
    }

    private static void applyState(UpdateState state, boolean quiet) {
        // All state changes go through the host; quiet true asks it to update without alerting the
        // user.
        host.setState(state, quiet);
    }

    /**
     * Choices in the download prompt; each label is the option text.
     */
    private enum UpdateAction {
        DOWNLOAD("Download"),
        CHANGELOG("View Changelog"),
        CANCEL("Cancel");

        private String label;

        private UpdateAction(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Choices in the install prompt.
     */
    private enum InstallPrompt {
        INSTALL("Install"),
        CANCEL("Cancel");

        private String label;

        private InstallPrompt(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Choices in the turn-off prompt; KEEP is passed as both options there.
     */
    private enum AutoUpdatePrompt {
        TURN_OFF("Turn Off Check"),
        KEEP("Keep Check");

        private String label;

        private AutoUpdatePrompt(String label) {
            this.label = label;
        }

        public boolean isTurnOff() {
            return this == TURN_OFF;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
