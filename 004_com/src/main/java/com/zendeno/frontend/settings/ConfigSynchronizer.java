/*
 * Applies the session to the config manager and then, for remote-attach sessions whose sync mode
 * is not manual, pushes the config file to the remote side by file copy, SSH upload or an external
 * command. The transfer runs as a task handed to a progress dialog. The task records success or
 * the thrown exception in its own fields and then hides the dialog. Once setVisible(true) returns,
 * the caller reads those fields and shows either a success notice or an error dialog.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.io.ProxySocketFactory;
import com.welneria.framework.util.ColorHex;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.transport.session.SshSession;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.launch.SyncMode;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SaveSnapshotAction2;

import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;

import javax.net.SocketFactory;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.xfer.TransferListener;

/**
 * Synchronizes the config file to the remote host using a copy, SSH or a command.
 */
public class ConfigSynchronizer
{
  /** the success message */
  private final static String successMessage = FrontendMessages.getText("config.sync.success.message", "The config file was synchronized successfully.\n\nThe new profiling settings will be used when you restart the remote application.");


  /**
   * Uploads the config file to the remote host.
   * @param session the session to synchronize
   */
  public static void synchronize(SessionConfig session)
  {
    synchronizeConfig(session, false);
  }


  /**
   * Uploads the config file to the remote host.
   * @param session the session to synchronize
   * @param resetFirst whether the config should be reset before synchronizing it
   */
  public static void synchronizeConfig(SessionConfig session, boolean resetFirst)
  {
    // The session is applied and the config file looked up before the mode check, so this happens
    // even when no synchronization follows.
    ConfigManager.getInstance().applySession(session);
    final File configFile = ConfigManager.getInstance().getConfigFile();
    final SyncMode mode = session.getConfigSyncMode();
    Window activeWindow = BaseFrame.getActiveWindow();
    // Any other connection type, or manual mode, returns here without showing a dialog.
    if (session.getConnectionType() != SessionType.REMOTE_ATTACH || mode == SyncMode.MANUAL)
      return;

    // the synchronization runs while a progress dialog is shown
    String progressMessage = getSyncLabel(mode);
    // A local class, so it can capture session, mode, configFile and resetFirst directly.
    class SyncTask implements Runnable
    {
      ProgressDialog dialog;
      boolean success;
      Exception failure;

      @Override
      public void run()
      {
        // The reset happens inside the task, while the progress dialog is up, and before any
        // transfer.
        if (resetFirst)
          ConfigManager.getInstance().resetConfig();
        try {
          // A mode outside these three leaves success false and failure null, so the caller shows
          // the failure dialog without any error text.
          if (mode == SyncMode.COPY)
            copyFile();
          else if (mode == SyncMode.COMMAND)
            runCommand();
          else if (mode == SyncMode.SSH)
            uploadConfig();
          // The dialog is hidden on both the normal path and the exception path, so the waiting
          // caller can continue.
          closeDialog();
        }
        catch (Exception e) {
          // An SshSession.AuthenticationFailedException stored here suppresses the caller's
          // failure dialog.
          failure = e;
          closeDialog();
        }
      }

      private void copyFile() throws IOException
      {
        // The copy target is treated as a directory, and the file always gets the fixed name
        // zendeno_config.xml.
        File destination = new File(session.getConfigSyncCopyTarget(), "zendeno_config.xml");
        FileUtils.copyFile(configFile, destination);
        success = true;
      }

      private void uploadConfig() throws IOException, SshSession.AuthenticationFailedException
      {
        // In either rejected case a message is shown and success stays false, so the caller also
        // shows its generic failure dialog with no error text.
        if (session.getRemoteType() != RemoteType.SSH)
          DialogUtil.showMessage(dialog, FrontendMessages.getMessage("config.sync.ssh.error.alert"), null, 0);
        else if (session.getSshSettings().isIncomplete())
          DialogUtil.showMessage(dialog, FrontendMessages.getMessage("config.sync.ssh.incomplete.alert"), null, 0);
        else {
          SocketFactory socketFactory;
          // A SOCKS proxy is used only when it is enabled and a non-empty host is set.
          if (session.isUseSocks() && !session.getSocksHost().isEmpty())
            socketFactory = new ProxySocketFactory(new InetSocketAddress(session.getSocksHost(), session.getSocksPort()));
          else
            socketFactory = SocketFactory.getDefault();
          SshSession ssh = new SshSession(session.getSshSettings(), socketFactory);
          // Example: "C:\tmp" becomes "C:/tmp/zendeno_config.xml". An empty remote directory
          // yields the bare file name.
          String path = session.getRemoteDirectory().replace('\\', '/');
          if (!path.isEmpty() && !path.endsWith("/"))
            path += "/";
          path += "zendeno_config.xml";
          // The listener ignores progress reports; directory() returns itself so nested entries
          // reuse it.
          ssh.upload(configFile, path, new TransferListener()
          {
            /** {@inheritDoc} */
            @Override
            public TransferListener directory(String s)
            {
              return this;
            }

            /** {@inheritDoc} */
            @Override
            public StreamCopier.Listener file(String s, long l)
            {
              return new StreamCopier.Listener()
              {
                /** {@inheritDoc} */
                @Override
                public void reportProgress(long l) throws IOException
                {
                }
              };
            }
          });
          ssh.close();
          success = true;
        }
      }

      private void runCommand() throws IOException, InterruptedException
      {
        String command = session.getConfigSyncCommand();
        // Each $CONFIG is replaced with the config path in double quotes. Matcher.quoteReplacement
        // keeps backslashes and dollar signs in the path literal, so C:\cfg\a.xml is inserted as
        // "C:\cfg\a.xml".
        command = command.replaceAll("\\$CONFIG", "\"" + Matcher.quoteReplacement(configFile.getPath()) + "\"");
        Process process = Runtime.getRuntime().exec(command);
        // waitFor blocks this task until the command exits, and only exit code 0 counts as
        // success.
        if (process.waitFor() == 0)
          success = true;
        else {
          StringBuilder builder = new StringBuilder();
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null)
              builder.append(line).append('\n');
          }
          catch (IOException e) {
            // ignore
          }
          // The collected stderr lines become the exception message, which the caller shows after
          // its error label.
          throw new RuntimeException(builder.toString());
        }
      }

      private void closeDialog()
      {
        // The dialog is hidden on the Swing event thread, since this method is called from the
        // task.
        SwingUtils.runLater(new Runnable()
        {
          public void run()
          {
            dialog.setVisible(false);
          }
        });
      }
    }

    SyncTask syncTask = new SyncTask();
    // The task gets a reference to the dialog so it can hide it when the work ends.
    syncTask.dialog = new ProgressDialog(activeWindow, Messages.getString("please.wait.title"), false, progressMessage, null, false, syncTask, null);
    syncTask.dialog.setVisible(true);
    if (syncTask.success)
      showSyncSuccess();
    else if (!(syncTask.failure instanceof SshSession.AuthenticationFailedException))
      DialogUtil.showMessage(activeWindow, FrontendMessages.getMessage("synchronization.failed.alert"), FrontendMessages.getMessage("config.file.not.synchronized.message") + " " + (syncTask.failure != null ? FrontendMessages.getMessage("error.message.was") + "\n" + syncTask.failure.getMessage() : ""), 0);
  }


  /**
   * Returns the label for a synchronization indicator.
   * @param mode the synchronization mode
   * @return the label
   */
  private static String getSyncLabel(SyncMode mode)
  {
    // COMMAND mode, and any other non-copy, non-SSH mode, gets the command label.
    if (mode == SyncMode.COPY)
      return FrontendMessages.getMessage("copying.config.file.label");
    else if (mode == SyncMode.SSH)
      return FrontendMessages.getMessage("transferring.config.file.label");
    else
      return FrontendMessages.getMessage("executing.sync.command.label");
  }


  /**
   * Displays a success message, either in an alert or in the notification area of the owning main window.
   */
  private static void showSyncSuccess()
  {
    Window activeWindow = BaseFrame.getActiveWindow();
    // Walks up from nested dialogs to their top-level owner, which can then match a main window's
    // frame.
    while (activeWindow instanceof Dialog)
      activeWindow = activeWindow.getOwner();
    for (MainWindow jpWindow : FrontendApplication.getApplication().getMainWindows()) {
      if (jpWindow.getFrame() == activeWindow) {
        jpWindow.getNotificationArea().showNotification(ColorHex.format(successMessage), SaveSnapshotAction2.smallIcon);
        return;
      }
    }
    // Reached only when no main window owns the active window; the Feature argument is passed
    // along with the message.
    DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("synchronization.succeeded.alert"), successMessage, 1, Feature.CONFIG_SYNC_MESSAGE);
  }
}
