/*
 * Pushes the local profiler config file to a remote session by file copy, SSH upload or an
 * external command, depending on the session's sync mode. syncConfig runs a local SyncRunnable
 * inside a progress window. The runnable records its outcome in its succeeded and error fields,
 * and syncConfig reads them once the window's setVisible call returns. Sessions that are not
 * remote-attach, or whose sync mode is manual, are left untouched. Success is reported in the
 * status panel of the matching session frame if one exists, or else in a message dialog.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ProgressWindow;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.io.ProxySocketFactory;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.actions.SaveAction;
import com.zendeno.frontend.remote2.SshLogger;
import com.zendeno.frontend.remote2.SshSession;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.MessageFlag;
import com.zendeno.launch.SessionType;
import com.zendeno.launch.SyncMode;
import com.zendeno.launch.TunnelType;

import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;

import javax.net.SocketFactory;
import javax.swing.JOptionPane;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.xfer.TransferListener;

public class ConfigSync {
    private static final String SYNC_SUCCESS_MESSAGE =
        "The config file was synchronized successfully.\n\nThe new profiling settings will be used when you restart the remote application.";

    public static void syncConfig(SessionConfig sessionConf) {
        // Syncs without first saving the configuration to its file.
        syncConfig(sessionConf, false);
    }

    public static void syncConfig(SessionConfig sessionConf, boolean saveFirst) {
        // The file that is copied, uploaded or passed to the command; with saveFirst it is
        // rewritten before the transfer.
        File configFile = ProfilerConfig.getInstance().getConfigFile();
        final SyncMode syncMode = sessionConf.getConfigSyncMode();
        Window owner = CascadingFrame.getActiveWindow();
        if (sessionConf.attachToCurrentSession() == SessionType.REMOTE_ATTACH && syncMode != SyncMode.MANUAL) {
            String title;
            if (syncMode == SyncMode.COPY) {
                title = "Copying config file ...";
            } else if (syncMode == SyncMode.SSH) {
                title = "Transferring config file ...";
            } else {
                title = "Executing synchronization command ...";
            }
            // A local class, so the worker can read sessionConf, configFile, syncMode and
            // saveFirst and hand its outcome back through fields.
            class SyncRunnable implements Runnable {
                ProgressWindow dialog;
                boolean succeeded;
                Exception error;

                @Override
                public void run() {
                    // Saving happens on the worker before the transfer, so the transferred file
                    // holds the current settings.
                    if (saveFirst) ProfilerConfig.getInstance().saveToConfigFile();
                    try {
                        if (syncMode == SyncMode.COPY) {
                            copyConfigFile();
                        } else if (syncMode == SyncMode.COMMAND) {
                            runSyncCommand();
                        } else if (syncMode == SyncMode.SSH) {
                            syncViaSsh();
                        }
                        // The progress window is hidden on both the success path and the failure
                        // path. Any exception, including one thrown for a failed sync command, is
                        // kept in error.
                        closeProgressDialog();
                    } catch (Exception ex) {
                        error = ex;
                        closeProgressDialog();
                    }
                }

                private void copyConfigFile() throws IOException {
                    // The copy target is a directory; the file always lands there under the name
                    // config.xml.
                    File dest = new File(sessionConf.getConfigSyncCopyTarget(), "config.xml");
                    FileUtils.copy(configFile, dest);
                    succeeded = true;
                }

                private void syncViaSsh() throws IOException, SshSession.AuthException {
                    // Both checks below show their own error message and return without setting
                    // succeeded or error. syncConfig then also shows the generic failure message,
                    // with no error text.
                    if (sessionConf.applyTriggers() != TunnelType.SSH) {
                        IconLoader.showMessage(dialog,
                                "Could not synchronized config via SSH. The session must be configured for SSH usage.", null, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (sessionConf.getSshConfig().isIncomplete()) {
                        IconLoader.showMessage(dialog,
                                "Could not synchronized config via SSH. The SSH configuration for this session is incomplete.", null,
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    SocketFactory factory;
                    // A SOCKS proxy is used only when it is enabled and its host is non-empty;
                    // otherwise the default socket factory connects directly.
                    if (sessionConf.isUseSocks() && !sessionConf.getSocksHost().isEmpty()) {
                        factory = new ProxySocketFactory(new InetSocketAddress(sessionConf.getSocksHost(), sessionConf.getSocksPort()));
                    } else {
                        factory = SocketFactory.getDefault();
                    }
                    SshSession sshSession = new SshSession(sessionConf.getSshConfig(), factory, new SshLogger());
                    // Backslashes become forward slashes and a trailing slash is added. For
                    // example, a target of C:\cfg\dir yields C:/cfg/dir/config.xml, and an empty
                    // target yields just config.xml.
                    String remoteDir = sessionConf.getConfigSyncSshTarget().replace('\\', '/');
                    if (!remoteDir.isEmpty() && !remoteDir.endsWith("/")) remoteDir += "/";
                    final String filepath = remoteDir + "config.xml";
                    // For directories the listener returns itself; for files it returns a progress
                    // listener that ignores every update, so no transfer progress is shown.
                    sshSession.upload(configFile, filepath, new TransferListener() {
                        @Override
                        public TransferListener directory(String name) {
                            return this;
                        }

                        @Override
                        public StreamCopier.Listener file(String name, long size) {
                            return new StreamCopier.Listener() {
                                @Override
                                public void reportProgress(long transferred) throws IOException {
                                }
                            };
                        }
                    });
                    sshSession.close();
                    succeeded = true;
                }

                private void runSyncCommand() throws IOException, InterruptedException {
                    String cmd = sessionConf.getConfigSyncCommand();
                    // Each $CONFIG is replaced by the config path in double quotes;
                    // quoteReplacement keeps any $ or backslash in the path literal. For example,
                    // sync $CONFIG with path /tmp/config.xml becomes sync "/tmp/config.xml".
                    cmd = cmd.replaceAll("\\$CONFIG", "\"" + Matcher.quoteReplacement(configFile.getPath()) + "\"");
                    Process p = Runtime.getRuntime().exec(cmd);
                    // Blocks the worker until the command exits; only exit code zero counts as
                    // success.
                    boolean ok = p.waitFor() == 0;
                    if (ok) {
                        succeeded = true;
                    } else {
                        // On a non-zero exit, standard error is collected line by line and thrown
                        // as the exception message, which syncConfig then shows to the user. If
                        // reading fails, the text is partial.
                        StringBuilder errsb = new StringBuilder();
                        try {
                            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String line;
                            while ((line = err.readLine()) != null) {
                                errsb.append(line);
                                errsb.append('\n');
                            }
                        } catch (IOException e) {
                            // ignore
                        }
                        throw new RuntimeException(errsb.toString());
                    }
                }

                private void closeProgressDialog() {
                    // Goes through runOnEdt so that the Swing call is made on the event dispatch
                    // thread, whatever thread runs the sync.
                    SwingLafUtils.runOnEdt(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                }
            }
            SyncRunnable runnable = new SyncRunnable();
            // The runnable is passed to the window. The window is stored back in the runnable so
            // the worker can hide it and use it as the parent of its error messages.
            runnable.dialog = new ProgressWindow(owner, "ZendeNo", false, title, null, false, runnable, null);
            runnable.dialog.setVisible(true);
            if (runnable.succeeded) {
                reportSyncSuccess();
            } else if (!(runnable.error instanceof SshSession.AuthException)) {
                IconLoader.showMessage(owner, "Synchronization failed", "The config file could not be synchronized. " +
                        (runnable.error != null ? "The error message was:\n" + runnable.error.getMessage() : ""), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private static void reportSyncSuccess() {
        // walk up from dialogs to the top-level window that owns them
        Window owner = CascadingFrame.getActiveWindow();
        // Ends at the first window that is not a dialog, or at null if a dialog has no owner.
        while (owner instanceof Dialog) {
            owner = owner.getOwner();
        }
        // Only the frame whose window is that top-level window gets the status message. If none
        // matches, a message dialog tagged with the config sync flag is shown instead.
        for (SessionFrame snapshotFrame : FrontendApplication.getInstance().getAllSnapshotFrames()) {
            if (snapshotFrame.getFrame() == owner) {
                snapshotFrame.getStatusPanel().showMessage(SYNC_SUCCESS_MESSAGE, SaveAction.saveSmallIcon);
                return;
            }
        }
        IconLoader.showMessage(CascadingFrame.getActiveWindow(), "Synchronization succeeded", SYNC_SUCCESS_MESSAGE, JOptionPane.INFORMATION_MESSAGE,
                MessageFlag.CONFIG_SYNC_MESSAGE);
    }
}
