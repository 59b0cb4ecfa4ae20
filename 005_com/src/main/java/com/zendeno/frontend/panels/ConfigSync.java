/*
 * Pushes the current config file to a remote agent for remote-attach sessions whose sync mode is
 * not manual. It does this by copying into a directory, by running a command with the file path
 * substituted, or by an SSH upload. syncConfig builds a local task object and hands it to a wait
 * dialog. After setVisible returns, it reads the task's succeeded flag and error. The task closes
 * the dialog through the event thread both after a normal finish and after an exception. Success
 * is shown in a snapshot window's notification bar when the active window belongs to one, and
 * otherwise in a suppressible dialog.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.archive.SocksSocketFactory;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.listener.ColorUtils;
import com.welneria.ssh.client.transfer.SshTunnel;
import com.welneria.ssh.config.RemoteType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.recordings.SaveSnapshotAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Feature;
import com.zendeno.settings2.ConfigSyncMode;
import com.zendeno.settings2.SessionType;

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

/**
 * Class for synchronizing the configuration file with a remote profiling agent.
 */
public class ConfigSync {

	/**
	 * Localized text with a built-in fallback, shared by both success paths in showSyncSucceeded.
	 */
	private static final String syncSuccessMessage = FrontendMessages.getText("config.sync.success.message",
    			"The config file was synchronized successfully.\n\n" +
    			"The new profiling settings will be used when you restart the remote application.");

    /**
     * Synchronize the config file using the synchronization method specified in the given session.
     */
    public static void syncConfig(SessionConfig2 sessionConfig) {
    	// Passes false, so the config is synchronized as it is on disk without being saved first.
    	syncConfig(sessionConfig, false);
    }
    
    /**
     * Synchronize the config file using the synchronization method specified in the given session.
     * If <tt>saveConfig</tt> is <tt>true</tt>, the config file is saved before the synchronization
     * operation is run.
     * 
     */
    public static void syncConfig(SessionConfig2 sessionConfig, boolean saveConfig) {
 
    	// Runs for every session, including those that are then left unsynchronized by the check
    	// below.
    	ConfigManager.getInstance().markUnlisted(sessionConfig);
    	
        final File configFile = ConfigManager.getInstance().getConfigFile();
        final ConfigSyncMode configSyncMode = sessionConfig.getConfigSyncMode();
        Window parent = BaseFrame.getActiveWindow();
        
        // Any other session type, or manual mode, ends the method here without a dialog or
        // message.
        if (sessionConfig.getSessionType() == SessionType.REMOTE_ATTACH && 
                configSyncMode != ConfigSyncMode.MANUAL) {

            
        	// The label only picks copy or SSH text; COMMAND and any other mode get the command
        	// label.
        	String text = describeSyncMode(configSyncMode);
            
            // A local class, so the dialog can run it and the fields it sets can still be read
            // after the dialog returns.
            class SyncTask implements Runnable {
            	
            	WaitDialog dialog;
            	/**
            	 * Stays false when the mode matches none of the three branches or an SSH
            	 * precondition fails; in those cases error also stays null, so the caller shows
            	 * the failure alert without an error suffix.
            	 */
            	boolean succeeded;
            	Exception error;
            	
                @Override
                public void run() {
                	// The save happens inside the task and before the transfer, so the file that
                	// is sent includes the latest settings.
                	if (saveConfig) {
                		ConfigManager.getInstance().saveConfig();
                	}
                    try {
                        if (configSyncMode == ConfigSyncMode.COPY) {
                            copyConfigFile();
                        } else if (configSyncMode == ConfigSyncMode.COMMAND) {
                            runSyncCommand();
                        } else if (configSyncMode == ConfigSyncMode.SSH) {
                            transferConfigOverSsh();
                        }
                        // Closing on both the success and exception paths is what lets the
                        // caller's setVisible(true) return and inspect the result.
                        closeDialog();
                    } catch (final Exception e) {
                    	error = e;
                        closeDialog();
                    }
                }
                
                private void closeDialog() {
                    // Visibility is changed through runLater because this task is not assumed to
                    // run on the Swing event thread.
                    SwingUtils.runLater(new Runnable() {
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                }
                
                private void copyConfigFile() throws IOException {
                    // The target name is fixed, so any previous copy in the sync directory is
                    // replaced.
                    FileUtils.copyFile(configFile, new File(sessionConfig.getConfigSyncDirectory(), "zendeno_config.xml"));
                    succeeded = true;
                }

                private void transferConfigOverSsh() throws IOException, SshTunnel.CancelledException {
                    // Both precondition failures show an error and return without throwing, which
                    // leaves succeeded false and error null.
                    if (sessionConfig.getRemoteType() != RemoteType.SSH) {
                        DialogUtil.showMessage(dialog, FrontendMessages.getMessage("config.sync.ssh.error.alert"), 
                        		null, JOptionPane.ERROR_MESSAGE);
                    } else if (sessionConfig.getSshSettings().isIncomplete()) {
                        DialogUtil.showMessage(dialog, FrontendMessages.getMessage("config.sync.ssh.incomplete.alert"),
                        		null, JOptionPane.ERROR_MESSAGE);
                    } else {
                    	SocketFactory socketFactory;
                    	// The SOCKS proxy is used only when it is enabled and its host is
                    	// non-empty; otherwise connections go through the default socket factory.
                    	if (sessionConfig.isUseSocksProxy() && !(sessionConfig.getSocksProxyHost().isEmpty())) {
                    		socketFactory = new SocksSocketFactory(new InetSocketAddress(sessionConfig.getSocksProxyHost(), sessionConfig.getSocksProxyPort()));
                    	} else {
                    		socketFactory = SocketFactory.getDefault();
                    	}
                        SshTunnel sshTunnel = new SshTunnel(sessionConfig.getSshSettings(), socketFactory);
                        // Backslashes become slashes and a trailing slash is added, so "C:\cfg"
                        // gives "C:/cfg/zendeno_config.xml". An empty directory yields just the
                        // file name.
                        String remoteDir = sessionConfig.getSshConfigDirectory().replace('\\', '/');
                        if (!remoteDir.isEmpty() && !remoteDir.endsWith("/"))
                        	remoteDir += "/";
                        String remoteFile = remoteDir + "zendeno_config.xml";
                        // The listener reuses itself for directories and ignores progress reports,
                        // so the dialog shows no transfer progress.
                        sshTunnel.upload(configFile, remoteFile, new TransferListener() {
							@Override
							public TransferListener directory(String name) {
								return this;
							}
							@Override
							public StreamCopier.Listener file(String name, long size) {
								return new StreamCopier.Listener() {
									@Override
									public void reportProgress(long transferred) {
									}
								};
							}                    	
                        });
                        // succeeded is set only after the upload and the close both return without
                        // an exception.
                        sshTunnel.close();
                        succeeded = true;
                    }
                }

                private void runSyncCommand() throws IOException, InterruptedException {
                    // Each "$CONFIG" becomes the quoted config path; quoteReplacement keeps
                    // backslashes and dollar signs in the path literal, e.g. "scp $CONFIG host:"
                    // with /home/u/c.xml gives scp "/home/u/c.xml" host:.
                    String command = sessionConfig.getSyncCommand().replaceAll(
                        "\\$CONFIG", 
                        '"' + Matcher.quoteReplacement(configFile.getPath()) + '"'
                    );
                    Process process = Runtime.getRuntime().exec(command);
                    // waitFor blocks this worker until the process exits; only exit code 0 counts
                    // as success.
                    if (process.waitFor() == 0) {
                    	succeeded = true;
                    } else {
                        StringBuilder errorMessage = new StringBuilder();
                        try {
                            // Lines from standard error are collected as the failure text; a read
                            // error is ignored and keeps whatever was collected so far.
                            BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            String line;
                            while ((line = br.readLine()) != null) {
                                errorMessage.append(line);
                                errorMessage.append('\n');
                            }
                        } catch (IOException e) {
                            // ignore
                        }
                        // This is caught by run's handler, so the collected stderr text becomes
                        // the message in the failure alert.
                        throw new RuntimeException(errorMessage.toString());
                    }
                }
            }
        	SyncTask syncTask = new SyncTask();
        	syncTask.dialog = new WaitDialog(parent, Messages2.getString("please.wait.title"), false, text, null, false,
        			syncTask, null);
        	// The result fields are read only after this call returns.
        	syncTask.dialog.setVisible(true);
        	if (syncTask.succeeded) {
        		showSyncSucceeded();
        	} else if (!(syncTask.error instanceof SshTunnel.CancelledException)) {
				DialogUtil.showMessage(parent, FrontendMessages.getMessage("synchronization.failed.alert"),
						FrontendMessages.getMessage("config.file.not.synchronized.message") + " " +
						(syncTask.error != null ? com.zendeno.frontend.FrontendMessages.getMessage("error.message.was") + "\n" + syncTask.error.getMessage() : ""),
						JOptionPane.ERROR_MESSAGE);
        	}
        }
    }

	/**
	 * Any mode other than COPY or SSH maps to the command label, which matches syncConfig's else
	 * branch.
	 */
	private static String describeSyncMode(final ConfigSyncMode configSyncMode) {
		String text;
		if (configSyncMode == ConfigSyncMode.COPY) {
            text = FrontendMessages.getMessage("copying.config.file.label");
        } else if (configSyncMode == ConfigSyncMode.SSH) {
            text = FrontendMessages.getMessage("transferring.config.file.label");
        } else {
            text = FrontendMessages.getMessage("executing.sync.command.label");
        }
		return text;
	}

	private static void showSyncSucceeded() {
    	Window activeWindow = BaseFrame.getActiveWindow();
		// Walks up through owning dialogs so a sync started from a dialog over a snapshot window
		// still finds that window.
		while (activeWindow instanceof Dialog) 
		{
			activeWindow = activeWindow.getOwner();
		}
		
		// Snapshot windows are matched by identity; the first match shows the message in its
		// notification bar and returns early.
		for (FrontendContext snapshotContext : FrontendApplication.getInstance().getSnapshotWindows()) 
		{
			if (snapshotContext.getWindow() == activeWindow) 
			{
				snapshotContext.getNotificationBar().showMessage(ColorUtils.breakLines(syncSuccessMessage),
						SaveSnapshotAction.smallIcon);
				return;
			}
		}
		final String message;
		message = syncSuccessMessage;
		// The fallback dialog is parented to the current active window, not the walked-up owner,
		// and can be suppressed through Feature.CONFIG_SYNC_MESSAGE.
		DialogUtil.showSuppressibleMessage(BaseFrame.getActiveWindow(), 
				FrontendMessages.getMessage("synchronization.succeeded.alert"), message,
				JOptionPane.INFORMATION_MESSAGE,
				Feature.CONFIG_SYNC_MESSAGE);
	}
}
