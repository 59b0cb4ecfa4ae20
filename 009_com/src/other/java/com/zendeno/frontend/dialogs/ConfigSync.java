/*
 * Pushes a session's profiling config file to where a remotely attached application reads it.
 * synchronize first activates the session in the current Configuration, then stops unless the
 * session is a remote attach with a non-manual sync mode. Otherwise a local SyncTask runs inside a
 * progress dialog and does one of three things: copy the file, run a user command, or upload the
 * file over SSH. The task records either success or the exception, then hides the dialog. Once the
 * dialog returns, the outcome is shown in the owning session's status bar, in an alert, or as a
 * failure message.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.connect.config.ConnectionType;
import com.welneria.connect.ssh.client.SshCancelledException;
import com.welneria.connect.ssh.client.SshConnection;
import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.util.CollectionUtils;
import com.welneria.framework.util.TextUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.status.StatusStyle;
import com.zendeno.model.Configuration;
import com.zendeno.model.SessionConfig;
import com.zendeno.profiling.options.ConfigSyncMode;
import com.zendeno.profiling.options.SessionType;
import com.zendeno.model.settings.AlertKind;

import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;

import javax.net.SocketFactory;

public class ConfigSync {
  /**
   * Used both as the status bar text and as the fallback alert text.
   */
  private static final String successMessage = Messages.getStringWithFallback("config.sync.success.message", "The config file was synchronized successfully.\n\n"
      + "The new profiling settings will be used when you restart the remote application.");

  public static void synchronize(SessionConfig sessionConfig) {
    synchronize(sessionConfig, false);
  }

  public static void synchronize(SessionConfig sessionConfig, boolean checkForRestart) {
    // Activation and the config file lookup happen before the type check, so skipped sessions are
    // still activated.
    Configuration.getCurrent().activate(sessionConfig);
    final File configFile = Configuration.getCurrent().getConfigFile();
    final ConfigSyncMode syncMode = sessionConfig.getSyncMode();
    Window parent = AppFrame.getActiveWindow();
    if (sessionConfig.getType() != SessionType.REMOTE_ATTACH || syncMode == ConfigSyncMode.MANUAL) {
      return;
    }

    String progressLabel = progressLabel(syncMode);
    class SyncTask implements Runnable {
      /**
       * These fields are the only link between the task and synchronize: dlg is set before the
       * task runs, and done and testError are read after the dialog closes.
       */
      ProgressDialog dlg;
      boolean done;
      Exception testError;

      @Override
      public void run() {
        // With checkForRestart, the current configuration is saved before it is transferred.
        if (checkForRestart) {
          Configuration.getCurrent().save();
        }
        try {
          // A mode not listed here leaves done false and testError null, which leads to the
          // failure alert with no error detail.
          if (syncMode == ConfigSyncMode.COPY)
            copyConfig();
          else if (syncMode == ConfigSyncMode.COMMAND)
            runSyncCommand();
          else if (syncMode == ConfigSyncMode.SSH)
            syncOverSsh();
          closeDialog();
        } catch (Exception e) {
          testError = e;
          closeDialog();
        }
      }

      private void copyConfig() throws IOException {
        StreamUtil.copyFile(configFile, new File(sessionConfig.getCopyTargetDir(), "zendeno_config.xml"));
        done = true;
      }

      private void syncOverSsh() throws IOException, SshCancelledException {
        // These early returns show their own alert but leave done false and testError null, so
        // synchronize then also shows the generic failure alert.
        if (sessionConfig.getConnectionType() != ConnectionType.SSH) {
          Resources.showMessage(dlg, Messages.getString("config.sync.ssh.error.alert"), null, 0);
          return;
        }
        if (sessionConfig.getSshConnection().isIncomplete()) {
          Resources.showMessage(dlg, Messages.getString("config.sync.ssh.incomplete.alert"), null, 0);
          return;
        }

        SshConnection con = SshConnection.connect(sessionConfig.getSshConnection(), SshConnection.Mode.SSH_ONLY, createSocketFactory());
        // Backslashes become forward slashes for the remote path.
        String remoteFile = sessionConfig.getRemoteDir().replace('\\', '/');
        // An empty remote dir gives a bare file name; otherwise exactly one slash separates dir
        // and name, e.g. "C:\\cfg" becomes "C:/cfg/zendeno_config.xml".
        if (!remoteFile.isEmpty() && !remoteFile.endsWith("/"))
          remoteFile += "/";
        remoteFile += "zendeno_config.xml";
        // Upload progress is ignored.
        con.upload(configFile, remoteFile, l -> {});
        con.close();
        done = true;
      }

      private SocketFactory createSocketFactory() {
        // A proxy is used only when it is enabled and has a non-empty host; otherwise plain
        // sockets are used.
        if (sessionConfig.isProxyEnabled() && !sessionConfig.getProxyHost().isEmpty())
          return new com.welneria.framework.io.ProxySocketFactory(new InetSocketAddress(sessionConfig.getProxyHost(), sessionConfig.getProxyPort()));
        return SocketFactory.getDefault();
      }

      private void runSyncCommand() throws IOException, InterruptedException {
        String cmdLine = sessionConfig.getSyncCommand();
        // $CONFIG is replaced with the quoted path of the config file
        cmdLine = cmdLine.replaceAll("\\$CONFIG", "\"" + Matcher.quoteReplacement(configFile.getPath()) + "\"");
        ProcessBuilder pb = new ProcessBuilder(CollectionUtils.splitCommandLine(cmdLine));
        Process process = pb.start();
        // waitFor blocks this task until the command exits; only exit code 0 counts as success.
        int exitValue = process.waitFor();
        if (exitValue == 0) {
          done = true;
        } else {
          // Otherwise the error stream is collected line by line and thrown as the message. A read
          // failure keeps whatever text was already read.
          StringBuilder errorBuffer = new StringBuilder();
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
              errorBuffer.append(line).append('\n');
            }
          } catch (IOException ignored) {
          }
          throw new RuntimeException(errorBuffer.toString());
        }
      }

      private void closeDialog() {
        EdtRunner.invokeLater(() -> dlg.setVisible(false));
      }
    }

    SyncTask test = new SyncTask();
    test.dlg = new ProgressDialog(parent, ActionLabels.getString("please.wait.title"), false, progressLabel, null, false, test, null);
    test.dlg.setVisible(true);
    // done and testError are read as soon as setVisible returns; the task sets them before it
    // hides the dialog through closeDialog.
    if (test.done) {
      showSuccess();
    } else if (!(test.testError instanceof SshCancelledException)) {
      Resources.showMessage(parent, Messages.getString("synchronization.failed.alert"),
          Messages.getString("config.file.not.synchronized.message") + " "
              + ((test.testError != null) ? (com.zendeno.frontend.Messages.getString("error.message.was") + "\n" + test.testError.getMessage()) : ""), 0);
    }
  }

  private static String progressLabel(ConfigSyncMode syncMode) {
    // COPY and SSH have their own labels; every other mode, which here means COMMAND, gets the
    // command label.
    return (syncMode == ConfigSyncMode.COPY) ? Messages.getString("copying.config.file.label")
        : ((syncMode == ConfigSyncMode.SSH) ? Messages.getString("transferring.config.file.label") : Messages.getString("executing.sync.command.label"));
  }

  private static void showSuccess() {
    Window parent = AppFrame.getActiveWindow();
    // Walks up the owner chain past dialogs. A progress dialog owned by a settings dialog owned by
    // a main frame resolves to that frame.
    while (parent instanceof Dialog) {
      parent = parent.getOwner();
    }

    for (MainFrame mainFrame : FrontendApplication.getInstance().getAllSessions()) {
      // If a session window matches, the success text goes to its status bar; otherwise a
      // suppressible alert is shown instead.
      if (mainFrame.getFrame() == parent) {
        mainFrame.getStatusBar().showMessage(TextUtils.formatMessage(successMessage), StatusStyle.INFO);
        return;
      }

    }
    Resources.showSuppressibleMessage(AppFrame.getActiveWindow(), Messages.getString("synchronization.succeeded.alert"), successMessage, 1, AlertKind.CONFIG_SYNC_MESSAGE);
  }
}
