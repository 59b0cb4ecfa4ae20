/*
 * Copies the current profiling config file to a place where a remote-attach session can pick it
 * up. It uses one of three modes: a plain file copy, a user-defined command, or an SSH upload. For
 * remote-attach sessions whose mode is not manual, the transfer runs in a local Runnable that is
 * handed to a progress dialog. The Runnable stores its success flag or the thrown exception in its
 * own fields and then hides the dialog. Once setVisible returns, the caller reads those fields and
 * shows either a success notice or an error dialog.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.SocksSocketFactory;
import com.welneria.ssh.config.RemoteType;
import com.welneria.remote.ssh.client.SshClient;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.general.MessageKey;
import com.zendeno.config.session.ConfigSyncMode;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.status.MessageIcon;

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

    private static final String SYNC_MESSAGE = "The config file was synchronized successfully.\n\nThe new profiling settings will be used when you restart the remote application.";

    public static void synchronize(SessionConfig session) {
        synchronizeWithReset(session, false);
    }

    public static void synchronizeWithReset(SessionConfig session, boolean resetAgent) {
        // This call happens for every session, even when no transfer follows below.
        ConfigManager.getInstance().markUnlisted(session);
        File file = ConfigManager.getInstance().getConfigFile();
        ConfigSyncMode mode = session.getConfigSyncMode();

        Window parent = ResourceStrings.getActiveWindow();
        // Local sessions and the manual mode leave here without any transfer or message.
        if (session.getConnectionType()== SessionType.REMOTE_ATTACH && mode!= ConfigSyncMode.MANUAL) {
            String message;
            if (mode== ConfigSyncMode.COPY)
                message = "Copying config file ...";
            else if (mode== ConfigSyncMode.SSH)
                message = "Transferring config file ...";
            else
                message = "Executing synchronization command ...";
            // Declared inside the method so it can read session, file, mode and resetAgent, which
            // are effectively final.
            class SyncRunnable implements Runnable {

                /**
                 * Set in run and read by the caller after setVisible returns. succeeded stays
                 * false whenever a mode method returns early or throws.
                 */
                boolean succeeded;
                Exception error;

                /**
                 * Assigned by the caller before the dialog is shown. It is the parent for the SSH
                 * precondition messages and is hidden by hideDialog.
                 */
                ProgressDialog dialog;

                @Override
                public void run() {
                    // With a reset, the config is saved before the transfer, so the copy, command
                    // or upload works on the current settings.
                    if (resetAgent)
                        ConfigManager.getInstance().saveConfig();
                    try {
                        if (mode== ConfigSyncMode.COPY)
                            copyConfig();
                        else if (mode== ConfigSyncMode.COMMAND)
                            runCommand();
                        else if (mode== ConfigSyncMode.SSH)
                            transferViaSsh();
                        // The dialog is hidden on both the normal path and the exception path, so
                        // the caller's setVisible(true) ends in either case.
                        hideDialog();
                    } catch (Exception e) {
                        error = e;
                        hideDialog();
                    }
                }

                private void copyConfig() throws IOException {
                    // The copy target setting names a directory; the file is placed there under
                    // the fixed config file name.
                    FileUtil.copyFile(file, new File(session.getConfigSyncCopyTarget(), "zendeno_config.xml"));
                    succeeded = true;
                }

                private void transferViaSsh() throws IOException, SshClient.CancelledException {
                    // These two checks show their own error and return without setting succeeded
                    // or error. The caller then also shows the generic failure dialog, with no
                    // error text.
                    if (session.getRemoteType()!= RemoteType.SSH)
                        DialogUtil.showMessage(dialog, "Could not synchronized config via SSH. The session must be configured for SSH usage.", null, JOptionPane.ERROR_MESSAGE);
                    else if (session.getSshSettings().isIncomplete())
                        DialogUtil.showMessage(dialog, "Could not synchronized config via SSH. The SSH configuration for this session is incomplete.", null, JOptionPane.ERROR_MESSAGE);
                    else {
                        SocketFactory socketFactory;
                        // A SOCKS proxy is used only when it is enabled and a host is set;
                        // otherwise the platform's default socket factory connects directly.
                        if (session.isUseSocks() && !session.getSocksHost().isEmpty())
                            socketFactory = new SocksSocketFactory(new InetSocketAddress(session.getSocksHost(), session.getSocksPort()));
                        else
                            socketFactory = SocketFactory.getDefault();
                        SshClient sshClient = new SshClient(session.getSshSettings(), socketFactory);
                        // Backslashes become '/' and a trailing '/' is added unless the target is
                        // empty. So "C:\cfg" becomes "C:/cfg/zendeno_config.xml", and "" becomes
                        // just the file name.
                        String target = session.getConfigSyncSshTarget().replace('\\', '/');
                        if (!(target.isEmpty() || target.endsWith("/")))
                            target += "/";
                        target += "zendeno_config.xml";
                        // The listener only satisfies the upload signature: directory returns
                        // itself and each file gets a progress listener that does nothing, so no
                        // progress is reported.
                        sshClient.upload(file, target, new TransferListener() {
                            public TransferListener directory(String name) {
                                return this;
                            }

                            public StreamCopier.Listener file(String name, final long size) {
                                return transferred -> {};
                            }
                        });
                        sshClient.close();
                        succeeded = true;
                    }
                }

                private void runCommand() throws IOException, InterruptedException {
                    // Every $CONFIG in the command becomes the quoted config path.
                    // quoteReplacement keeps backslashes and dollar signs in the path literal, so
                    // "copy $CONFIG X:\" with C:\cfg\a.xml becomes copy "C:\cfg\a.xml" X:\.
                    String command = session.getConfigSyncCommand().replaceAll("\\$CONFIG", "\"" + Matcher.quoteReplacement(file.getPath()) + "\"");
                    Process p = Runtime.getRuntime().exec(command);
                    // Exit code 0 means success. Any other code gathers the command's stderr into
                    // the exception message, which the failure dialog later shows.
                    if (p.waitFor()==0)
                        succeeded = true;
                    else {
                        StringBuilder stderr = new StringBuilder();
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            String line;
                            while ((line=reader.readLine())!=null)
                                stderr.append(line).append('\n');
                        } catch (IOException e) {
                            // ignored
                        }
                        throw new RuntimeException(stderr.toString());
                    }
                }

                private void hideDialog() {
                    // Swing components must be changed on the event dispatch thread, so hiding is
                    // deferred to it.
                    EditorUiUtils.invokeLater(() -> dialog.setVisible(false));
                }
            }
            SyncRunnable runnable = new SyncRunnable();
            ProgressDialog fakeDialog = new ProgressDialog(parent, "ZendeNo", false, message, null, false, runnable, null);
            // Set before setVisible so the runnable has its dialog before any message or hide call
            // needs it.
            runnable.dialog = fakeDialog;
            fakeDialog.setVisible(true);
            if (runnable.succeeded)
                showSuccessMessage();
            else if (!(runnable.error instanceof SshClient.CancelledException)) {
                DialogUtil.showMessage(parent, "Synchronization failed", "The config file could not be synchronized. " +
                        (runnable.error!=null ? "The error message was:\n" + runnable.error.getMessage() : ""), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Prefers the status bar of the frontend that owns the active window, and falls back to a
     * message dialog only when no frontend matches.
     */
    private static void showSuccessMessage() {
        Window parent = ResourceStrings.getActiveWindow();
        // Climbs the owner chain past dialogs, so a sync started from a nested dialog still finds
        // its main window.
        while (parent instanceof Dialog)
            parent = parent.getOwner();
        for (FrontendContext context : FrontendApplication.getInstance().getFrontends()) {
            if (context.getWindow()==parent) {
                context.getStatusBar().showMessage(SYNC_MESSAGE, MessageIcon.INFO);
                return;
            }
        }
        DialogUtil.showMessage(ResourceStrings.getActiveWindow(), "Synchronization succeeded", SYNC_MESSAGE, JOptionPane.INFORMATION_MESSAGE, MessageKey.CONFIG_SYNC_MESSAGE);
    }
}
