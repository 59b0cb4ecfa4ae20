/*
 * Coordinates the update flow through static state shared by the whole application. initialize
 * stores the host and picks a backend once. It then either reports an already downloaded update or
 * starts a background check whose result becomes a phase pushed to the host. When the user acts on
 * a phase, handlePhase opens the matching dialog, which can start a download, open the changelog,
 * install the downloaded update or turn off automatic checks. Network and download work runs in
 * SwingWorker background methods, while done runs on the event dispatch thread to update phases
 * and show dialogs. Other methods read host and backend without null checks, so initialize must
 * run first.
 */
package com.welneria.framework.update;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.FrameUtil;
import com.welneria.framework.gui.Messages;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class UpdateManager {

  /**
   * Read once at class load, for example from -Dejt.mockUpdate=true.
   */
  private static final boolean mockUpdate = Boolean.getBoolean("ejt.mockUpdate");

  /**
   * Guards only the launching flag.
   */
  private static final Object lock = new Object();
  private static UpdateHost host;
  private static UpdateBackend backend;
  /**
   * Written in the check worker's done method on the event dispatch thread and exposed through
   * getPendingEntry.
   */
  private static UpdateDescriptorEntry pendingEntry;
  private static boolean launching = false;

  public static void initialize(UpdateHost host) {
    // Only the first call with a non-null host takes effect; later calls keep the existing host
    // and backend.
    if (UpdateManager.host != null)
      return;
    UpdateManager.host = host;
    // use a mock backend when ejt.mockUpdate is set
    backend = mockUpdate ? new MockUpdateBackend() : new InstallerUpdateBackend();
    // With the mock backend the host's support check is skipped, so the mock flow runs on any
    // host.
    if (!mockUpdate && !host.isUpdateSupported()) {
      return;
    }
    if (backend.isAutoCheckEnabled()) {
      // An update that is already downloaded and scheduled is reported as DOWNLOADED with
      // notify=true instead of checking again.
      if (isUpdateScheduled()) {
        notifyPhase(UpdatePhase.DOWNLOADED, true);
      } else {
        checkForUpdates();
      }
    }
  }

  /**
   * Launches an install4j application via ApplicationLauncher.launchApplication, appending the host's
   * launch arguments. Only one launch can be in progress at a time.
   *
   * @return {@code false} if another launch is already in progress
   */
  public static boolean launch(String applicationId, String[] extraArgs, boolean blocking, final ProgressCallback callback) throws IOException {
    // Test-and-set under the lock so two concurrent callers cannot both pass; the launch itself
    // runs outside the lock.
    synchronized (lock) {
      if (launching) {
        return false;
      }
      launching = true;
    }
    try {
      // Extra arguments come first, followed by the host's launch arguments.
      List<String> args = new ArrayList<String>();
      if (extraArgs != null) {
        args.addAll(Arrays.asList(extraArgs));
      }
      List<String> hostArgs = host.getLaunchArguments();
      if (hostArgs != null) {
        args.addAll(hostArgs);
      }
      ApplicationLauncher.launchApplication(applicationId, args.toArray(new String[0]), blocking, new ApplicationLauncher.Callback() {
        public void exited(int exitCode) {
          /*
           * a non-blocking launch is only reset after the application has exited,
           * a blocking launch is reset in the finally block below
           */
          if (!blocking) {
            resetLaunching();
          }
        }

        public void prepareShutdown() {
          // The host's shutdown preparation always runs on the event dispatch thread. Off that
          // thread, invokeAndWait makes the launcher wait until the host has finished.
          // Interruption or a host exception is only printed.
          Runnable runnable = host::prepareShutdown;
          if (EventQueue.isDispatchThread()) {
            runnable.run();
          } else {
            try {
              EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException ex) {
              ex.printStackTrace();
            }
          }
        }

        public ApplicationLauncher.ProgressListener createProgressListener() {
          if (callback != null) {
            // Progress is tracked only when a callback is given.
            return new DownloadProgressListener(callback);
          } else {
            return null;
          }
        }
      });
    } catch (IOException ex) {
      // Clears the flag so a failed launch does not block later launches. For a blocking launch
      // the finally block clears it again, which has no further effect.
      resetLaunching();
      throw ex;
    } finally {
      if (blocking) {
        resetLaunching();
      }
    }

    // True means the application was started (non-blocking) or has run (blocking).
    return true;
  }

  public static void resetLaunching() {
    synchronized (lock) {
      launching = false;
    }
  }

  /**
   * Returns true only when the AVAILABLE dialog starts a download; every other choice and phase
   * yields false, and NONE and DOWNLOADING open nothing.
   */
  public static boolean handlePhase(UpdatePhase phase) {
    return switch (phase) {
      case NONE, DOWNLOADING -> false;
      case AVAILABLE -> showAvailableDialog();
      case MAJOR_AVAILABLE -> showMajorUpdateDialog();
      case DOWNLOADED -> showDownloadedDialog();
    };
  }

  static UpdateHost getHost() {
    return host;
  }

  static UpdateDescriptorEntry getPendingEntry() {
    return pendingEntry;
  }

  private static boolean isUpdateScheduled() {
    return backend.isUpdateScheduled();
  }

  private static void checkForUpdates() {
    if (!isUpdateCheckAllowed())
      return;

    // The fetch runs off the event dispatch thread, and done interprets the result on it.
    new SwingWorker<UpdateCheckResult, Object>() {

      private UpdateCheckResult fetchInBackground() throws Exception {
        // Runs on a worker thread — must not touch Swing
        return backend.fetchUpdateResult();
      }

      @Override
      protected UpdateCheckResult doInBackground() throws Exception {
        return fetchInBackground();
      }

      @Override
      protected void done() {
        try {
          // get rethrows a failure from the background fetch wrapped in ExecutionException.
          UpdateCheckResult result = get();
          UpdateDescriptorEntry updateEntry = result.getUpdateEntry();
          if (updateEntry != null) {
            // Archive entries are announced only when they are single bundles, and an entry
            // already downloaded is not announced again.
            if (!updateEntry.isArchive() || updateEntry.isSingleBundle()) {
              if (!backend.isDownloaded(updateEntry)) {
                pendingEntry = updateEntry;
                // The notify flag is markNoticeShown's result: false the first time this version
                // is seen, true once it has been recorded.
                notifyPhase(UpdatePhase.AVAILABLE, backend.markNoticeShown(updateEntry.getNewVersion()));
              }
            }
          } else if (result.isNextMajorAvailable()) {
            // a new major version is available and its notice has not been muted
            if (!backend.isMuted(host.getMajorVersion())) {
              setPhase(UpdatePhase.MAJOR_AVAILABLE);
            }
          }
        } catch (ExecutionException ex) {
          Throwable cause = ex.getCause();
          // A user cancel is silent; any other failure is logged to standard error.
          if (!(cause instanceof UserCanceledException)) {
            System.err.println("Could not check update");
            cause.printStackTrace();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

    }.execute();
  }

  /**
   * The schedule registry decides whether a check is due and resets it.
   */
  private static boolean isUpdateCheckAllowed() {
    return backend.checkAndReset();
  }

  private static boolean showMajorUpdateDialog() {
    UpdateDialog dialog = new UpdateDialog(FrameUtil.getActiveFrame());
    dialog.setVisible(true);
    // The mute choice is read after setVisible returns and stored under the host's current major
    // version.
    if (dialog.isMuteSelected())
      backend.muteMajorUpgrade(host.getMajorVersion());
    return false;
  }

  private static boolean showAvailableDialog() {
    // The switch covers all three choices. The selected constant's toString supplies the button
    // label.
    return switch (AppContext.getInstance().showOptionDialog(FrameUtil.getActiveFrame(), Messages.get("new.version.available.alert"), Messages.get("new.version.available.message"), AvailableChoice.DOWNLOAD, AvailableChoice.CANCEL, 3)) {
      case DOWNLOAD -> startDownload();
      case CHANGELOG -> {
        try {
          // The changelog URL goes through URI to URL; a malformed one is printed and ignored.
          Util.showUrl(new URI(host.getChangelogUrl()).toURL());
        } catch (MalformedURLException | URISyntaxException e) {
          e.printStackTrace();
        }
        yield false;
      }
      case CANCEL -> disableAutoCheck();
    };
  }

  private static boolean disableAutoCheck() {
    // Only an explicit TURN_OFF disables checks. It then informs the user and clears the indicator
    // by setting NONE.
    CheckOffChoice choice = AppContext.getInstance().showOptionDialog(FrameUtil.getActiveFrame(), Messages.get("turn.off.auto.update.checking.alert"), Messages.get("turn.off.auto.update.checking.message"), CheckOffChoice.KEEP, CheckOffChoice.KEEP, 3);
    if (choice.isTurnOff()) {
      backend.setAutoCheckEnabled(false);
      AppContext.getInstance().showMessageDialog(FrameUtil.getActiveFrame(), Messages.get("update.checks.turned.off.alert"), Messages.format("update.checks.turned.off.message", new Object[]{AppContext.getInstance().getApplicationName()}) + "\n\n" + host.getUpdateSettingsHint(), JOptionPane.INFORMATION_MESSAGE);
      setPhase(UpdatePhase.NONE);
    }
    return false;
  }

  /**
   * Starts the download of the new version in the background
   *
   * @return always {@code true}
   */
  private static boolean startDownload() {
    // DOWNLOADING is set before the worker starts so the indicator changes at once.
    setPhase(UpdatePhase.DOWNLOADING);

    new SwingWorker<Boolean, Object>() {

      private Boolean downloadInBackground() throws Exception {
        // Runs on a worker thread — must not touch Swing
        backend.startDownload(host);
        return isUpdateScheduled();
      }

      @Override
      protected Boolean doInBackground() throws Exception {
        return downloadInBackground();
      }

      @Override
      protected void done() {
        try {
          boolean downloadCompleted = get();
          if (downloadCompleted) {
            // The schedule is queried again on the event dispatch thread, giving DOWNLOADED if an
            // update is scheduled and NONE otherwise.
            setPhase(backend.isUpdateScheduled() ? UpdatePhase.DOWNLOADED : UpdatePhase.NONE);
            // Returning here skips the fallback to AVAILABLE below.
            return;
          } else {
            // No update was scheduled, so an error dialog points to the interactive updater before
            // the phase falls back to AVAILABLE.
            AppContext.getInstance().showMessageDialog(FrameUtil.getActiveFrame(), Messages.get("update.download.error.alert"), Messages.getOrDefault("update.download.error.check.interactive.message", "The installer could not be downloaded. For more information, please check the interactive updater under\n\nHelp->Check For Update"), JOptionPane.ERROR_MESSAGE);
          }
        } catch (Exception ex) {
          // get wraps background failures in ExecutionException, so the cause's message is shown;
          // an exception without a cause shows its own message.
          Throwable cause = ex.getCause();
          String errorMessage = cause != null ? cause.getMessage() : ex.getMessage();
          AppContext.getInstance().showMessageDialog(FrameUtil.getActiveFrame(), Messages.get("update.download.error.alert"), Messages.getMessage("update.download.error.message", "The installer could not be downloaded. The error message is:\n\n{0}\n\nPlease make sure that you have a connection to the internet").format(errorMessage), JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
        }
        // After any failure the phase returns to AVAILABLE so the download can be retried.
        setPhase(UpdatePhase.AVAILABLE);
      }
    }.execute();

    return true;
  }

  private static boolean showDownloadedDialog() {
    return switch (AppContext.getInstance().showOptionDialog(FrameUtil.getActiveFrame(), Messages.get("new.version.downloaded.alert"), Messages.get("new.version.downloaded.message"), DownloadedChoice.INSTALL, DownloadedChoice.CANCEL, 3)) {
      case INSTALL -> installDownloaded();
      case CANCEL -> disableAutoCheck();
    };
  }

  private static boolean installDownloaded() {
    // Installs only if an update is still scheduled and the host confirms.
    if (isUpdateScheduled() && host.confirmInstall()) {
      backend.launchInstaller();
    }
    return false;
  }

  /**
   * Phase changes made here never request notification.
   */
  private static void setPhase(UpdatePhase phase) {
    notifyPhase(phase, false);
  }

  private static void notifyPhase(UpdatePhase phase, boolean notify) {
    host.setUpdatePhase(phase, notify);
  }

  /**
   * The constants' toString returns their labels, so dialogs show localized labels resolved when
   * the enum is initialized.
   */
  private enum AvailableChoice {
    DOWNLOAD(Messages.get("download.action")),
    CHANGELOG(Messages.get("view.changelog.action")),
    CANCEL(Messages.get("cancel.action"));

    private final String label;

    AvailableChoice(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private enum DownloadedChoice {
    INSTALL(Messages.get("install.action")),
    CANCEL(Messages.get("cancel.action"));

    private final String label;

    DownloadedChoice(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private enum CheckOffChoice {
    TURN_OFF(Messages.get("turn.off.check.action")),
    KEEP(Messages.get("keep.check.action"));

    private final String label;

    CheckOffChoice(String label) {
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

  /*
   * Forwards the progress of the installer's download action to a ProgressCallback.
   */
  private static class DownloadProgressListener implements ApplicationLauncher.ProgressListener {
    private ProgressCallback callback;
    /**
     * Updated at each action start; true only while the action named "downloadFile" runs.
     */
    private boolean downloading;

    public DownloadProgressListener(ProgressCallback callback) {
      this.callback = callback;
    }

    public void screenActivated(String screenName) {
    }

    public void actionStarted(String actionName) {
      // only the progress of the download action is forwarded
      downloading = Objects.equals(actionName, "downloadFile");
    }

    public void statusMessage(String status) {
    }

    public void detailMessage(String detailMsg) {
    }

    public void percentCompleted(int pctCompleted) {
      if (downloading) {
        // callback is non-null because launch creates this listener only for a non-null callback.
        callback.onProgress(pctCompleted);
      }
    }

    public void secondaryPercentCompleted(int pctCompleted) {
    }

    public void indeterminateProgress(boolean indeterminate) {
    }
  }
}
