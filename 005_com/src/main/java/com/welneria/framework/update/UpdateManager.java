/*
 * Runs the update workflow through static state: init stores the context, picks a mock or
 * installer-based backend, and either reports an already-downloaded update or starts a background
 * check. Each check result becomes a phase, such as AVAILABLE or MAJOR_AVAILABLE, that is passed
 * to the context through setState. The host later calls handleState with a phase, and that shows
 * the matching dialog: the install prompt, the download choice or the major-upgrade notice.
 * Downloads run in a SwingWorker and move the phase through DOWNLOADING to DOWNLOADED, NONE or
 * back to AVAILABLE. launch starts another install4j application under a lock so that only one
 * launch runs at a time.
 */
package com.welneria.framework.update;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages2;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Top-level interface for managing installer updates.
 */
public class UpdateManager
{
  /**
   * Read once when the class loads; when true, init uses MockUpdateChecker and skips the context's
   * isUpdateEnabled test.
   */
  private static final boolean MOCK_UPDATE = Boolean.getBoolean("ejt.mockUpdate");

  static final String VERSION_PLACEHOLDER = "@VERSION@";

  private static final Object LOCK = new Object();

  /**
   * info and checker are set only by the first init call; the other static methods dereference
   * them and so require init to have run.
   */
  private static UpdateContext info;
  private static UpdateBackend checker;
  /**
   * Set by a check that found an update which is not yet downloaded.
   */
  private static UpdateDescriptorEntry availableEntry;
  /**
   * Guarded by LOCK; true while a launch is in progress.
   */
  private static boolean launching = false;

  public static void init(UpdateContext context)
  {
    // Later calls are ignored, so the first context passed stays in use.
    if (info != null) return;
    info = context;
    checker = MOCK_UPDATE ? new MockUpdateChecker() : new InstallerUpdateBackend();
    // without the mock checker, updates must be enabled by the context
    if(!MOCK_UPDATE) {
      if (!context.isUpdateEnabled()) {
        return;
      }
    }

    // Nothing happens unless the backend has automatic checks enabled; a scheduled update is
    // reported as DOWNLOADED with the show flag set, without checking again.
    if (checker.isAutoCheckEnabled())
    {
      if (isScheduled())
      {
        notifyState(UpdatePhase.DOWNLOADED, true);
      }
      else
      {
        checkForUpdates();
      }
    }
  }

  /**
   * Returns false without launching when another launch still holds the lock. The caller's
   * arguments come first and the context's extra arguments after them. With wait set, the lock is
   * released in finally once the call returns; otherwise it is released when the launched
   * application exits.
   */
  public static boolean launch(final String applicationId, final String[] args, final boolean wait,
                               final ProgressCallback listener) throws IOException {
    synchronized (LOCK) {
      if (launching) {
        return false;
      }
      launching = true;
    }

    try {
      List<String> list = new ArrayList<>();
      if (args != null) {
        list.addAll(Arrays.asList(args));
      }
      List<String> xargs = info.getExtraArgs();
      if (xargs != null) {
        list.addAll(xargs);
      }
      ApplicationLauncher.launchApplication(applicationId, list.toArray(new String[0]), wait, new ApplicationLauncher.Callback() {
        @Override
        public void exited(int exitValue) {
          if (!wait) {
            releaseLock();
          }
        }

        // Runs the context's checkNow on the event dispatch thread, blocking until it finishes
        // when called from another thread.
        public void prepareShutdown() {
          Runnable callback = info::checkNow;
          if (EventQueue.isDispatchThread()) {
            callback.run();
          }
          else {
            try {
              EventQueue.invokeAndWait(callback);
            } catch (InterruptedException | InvocationTargetException e) {
              e.printStackTrace();
            }
          }
        }
        public ApplicationLauncher.ProgressListener createProgressListener() {
          // Progress is forwarded only when the caller gave a listener.
          return listener != null ? new DownloadProgressForwarder(listener) : null;
        }
      });
    } catch (IOException e) {
      // A failed launch never reaches the exit callback, so the lock is released here before the
      // exception is rethrown.
      releaseLock();
      throw e;
    } finally {
      if (wait) {
        releaseLock();
      }
    }
    return true;
  }

  public static void releaseLock() {
    synchronized (LOCK) {
      launching = false;
    }
  }
  
  /**
   * Shows the dialog for the given phase and returns its result; phases other than the three
   * listed return false.
   */
  public static boolean handleState(UpdatePhase state) {
    boolean ret = false;
    switch (state) {
    case DOWNLOADED:
      ret = showInstallPrompt();
      break;
    case AVAILABLE:
      ret = showUpdateAvailable();
      break;
    case MAJOR_AVAILABLE:
      ret = showMajorUpgradeDialog();
      break;
    default:
      break;
    }
    return ret;
  }

  static UpdateContext getInfo()
  {
    return info;
  }

  static UpdateDescriptorEntry getAvailableEntry()
  {
    return availableEntry;
  }

  private static boolean isScheduled()
  {
    return checker.isUpdateScheduled();
  }

  /**
   * Passes install4j progress to a ProgressCallback, but only percentages reported while the most
   * recently started action is "downloadFile".
   */
  private static class DownloadProgressForwarder implements ApplicationLauncher.ProgressListener {
    private ProgressCallback callback;
    private boolean downloading;
    public DownloadProgressForwarder(ProgressCallback callback) {
      this.callback = callback;
    }

    @Override
    public void screenActivated(String arg0) {
    }

    @Override
    public void actionStarted(String arg0) {
      downloading = Objects.equals(arg0, "downloadFile");
    }

    @Override
    public void statusMessage(String arg0) {
    }

    @Override
    public void detailMessage(String arg0) {
    }

    @Override
    public void percentCompleted(int percent) {
      if (downloading) {
        callback.onProgress(percent);
      }
    }

    @Override
    public void secondaryPercentCompleted(int arg0) {
    }

    @Override
    public void indeterminateProgress(boolean arg0) {
    }
  }

  /**
   * Runs the backend check off the event thread; done() then runs on the event thread and turns
   * the result into a phase.
   */
  private static void checkForUpdates()
  {
    if (!canCheck())
    {
      return;
    }
    new SwingWorker<UpdateCheckResult,Void>()
    {
      protected UpdateCheckResult fetchCheckResult() throws Exception
      {
        return checker.fetchUpdateResult();
      }

      @Override
      protected void done()
      {
        try
        {
          // get() wraps any failure from the background call in an ExecutionException, which is
          // handled below.
          UpdateCheckResult cres = get();
          UpdateDescriptorEntry entry = cres.getEntry();
          if (entry != null)
          {
            // Archive entries that are not a single bundle are skipped, so no notice is raised for
            // them.
            if (entry.isArchive() && !entry.isSingleBundle())
            {
              // not supported
            }
            else
            {
              if (!checker.isDownloaded(entry))
              {
                availableEntry = entry;
                // The show flag is the negation of what markNoticeShown returns for this version.
                boolean changed = !checker.markNoticeShown(entry.getNewVersion());                
                notifyState(UpdatePhase.AVAILABLE, changed);
              }
            }
          }
          else if (cres.isMajorAvailable() && !checker.isMuted(info.getMajorVersion()))
          {
            // A major-upgrade notice is raised only when there is no regular entry and the current
            // major version is not muted.
            setState(UpdatePhase.MAJOR_AVAILABLE);
          }
        }
        catch (ExecutionException e)
        {
          Throwable t = e.getCause();
          // A cancel by the user is ignored quietly; every other cause is printed.
          if (!(t instanceof UserCanceledException))
          {
            System.err.println("Could not check update");
            t.printStackTrace();
          }
          else
          {
            // user abort
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }

      @Override
      protected UpdateCheckResult doInBackground() throws Exception
      {
        return fetchCheckResult();
      }

    }.execute();
  }

  private static boolean canCheck()
  {
    return checker.checkAndReset();
  }

  /**
   * Mutes the current major version when the checkbox was ticked; always returns false.
   */
  private static boolean showMajorUpgradeDialog()
  {
    Window active = BaseFrame.getActiveWindow();
    MajorUpgradeDialog dlg = new MajorUpgradeDialog(active);
    dlg.setVisible(true);
    if (dlg.getCredentials())
    {
      checker.muteMajorUpgrade(info.getMajorVersion());
    }
    return false;
  }

  /**
   * The alert offers the UpdateAvailableChoice values, with DOWNLOAD as the default and CANCEL as
   * the cancel value; CANCEL leads on to the question of turning off automatic checks.
   */
  private static boolean showUpdateAvailable()
  {
    Window active = BaseFrame.getActiveWindow();
    UpdateAvailableChoice choice = AppContext.getInstance().showChoiceAlert(active,
                             Messages2.getString("new.version.available.alert"),
                             Messages2.getString("new.version.available.message"),
                             UpdateAvailableChoice.DOWNLOAD,
                             UpdateAvailableChoice.CANCEL, 3);
    switch (choice)
    {
      case DOWNLOAD:
        return downloadUpdate();

      case CHANGELOG:
        try
        {
          // The URL from getDownloadUrl opens the changelog; a malformed URL is printed and
          // nothing is opened.
          URL url = new URL(info.getDownloadUrl());
          Util.showUrl(url);
        }
        catch (MalformedURLException e)
        {
          e.printStackTrace();
        }
        return false;

      case CANCEL:
      {
        return turnOffChecks();
      }
      default:
        throw new IllegalArgumentException(choice.name());
    }
  }

  /**
   * KEEP is both the default and the cancel value, so checks are turned off only when TURN_OFF is
   * chosen explicitly; the phase is then reset to NONE. Always returns false.
   */
  private static boolean turnOffChecks()
  {
    Window active = BaseFrame.getActiveWindow();
    AutoCheckChoice choice = AppContext.getInstance().showChoiceAlert(active,
                             Messages2.getString("turn.off.auto.update.checking.alert"),
                             Messages2.getString("turn.off.auto.update.checking.message"),
                             AutoCheckChoice.KEEP, AutoCheckChoice.KEEP, 3);
    if (choice.isTurnOff())
    {
      checker.setAutoCheckEnabled(false);
      AppContext.getInstance().showAlert(BaseFrame.getActiveWindow(),
                    Messages2.getString("update.checks.turned.off.alert"),
                    Messages2.getString("update.checks.turned.off.message", new Object[]{AppContext.getInstance().getApplicationName()}) + "\n\n" +
                                              info.getUpdateNotes(), 1);

      setState(UpdatePhase.NONE);
    }
    return false;
  }

  /**
   * Returns true at once, while the download continues in the background.
   */
  private static boolean downloadUpdate()
  {
    setState(UpdatePhase.DOWNLOADING);
    new SwingWorker<Boolean,Void>()
    {
      protected Boolean performDownload() throws Exception
      {
        // The context is the progress callback, since UpdateContext extends ProgressCallback; the
        // result is whether an update is scheduled afterwards.
        checker.startDownload(info);
        return isScheduled();
      }

      @Override
      protected void done()
      {
        try
        {
          Boolean result = get();
          if (result)
          {
            // Success returns early, so only the failure paths below reach the final reset to
            // AVAILABLE.
            setState(checker.isUpdateScheduled() ? UpdatePhase.DOWNLOADED : UpdatePhase.NONE);
            return;
          }
          else
          {
            AppContext.getInstance().showAlert(BaseFrame.getActiveWindow(),
                          Messages2.getString("update.download.error.alert"),
                          Messages2.getText("update.download.error.check.interactive.message",
                                            "The installer could not be downloaded. Please check the interactive updater under\n\nHelp->Check For Update\n\nfor more information."),
                          0);

          }
        }
        catch (Exception e)
        {
          // Prefers the message of the wrapped cause from an ExecutionException over the wrapper's
          // own message.
          Throwable t = e.getCause();
          String message = t != null ? t.getMessage() : e.getMessage();
          AppContext.getInstance().showAlert(BaseFrame.getActiveWindow(),
                        Messages2.getString("update.download.error.alert"),
                        Messages2.buildText("update.download.error.message",
                                            "The installer could not be downloaded. The error message is:\n\n{0}\n\nPlease make sure that you have a connection to the internet")
                                            .format(message), 0);
          e.printStackTrace();
        }
        // After either failure the phase goes back to AVAILABLE, so the download can be offered
        // again.
        setState(UpdatePhase.AVAILABLE);
      }

      @Override
      protected Boolean doInBackground() throws Exception
      {
        return performDownload();
      }

    }.execute();
    return true;
  }

  private static boolean showInstallPrompt()
  {
    Window active = BaseFrame.getActiveWindow();
    InstallChoice choice =
      AppContext.getInstance().showChoiceAlert(active,
                    Messages2.getString("new.version.downloaded.alert"),
                    Messages2.getString("new.version.downloaded.message"),
                    InstallChoice.INSTALL,
                    InstallChoice.CANCEL, 3);
    switch (choice)
    {
      case INSTALL:
        return installNow();
      case CANCEL:
        return turnOffChecks();
      default:
        throw new IllegalArgumentException(choice.name());
    }
  }

  /**
   * Launches the installer only when an update is scheduled and the context allows installing;
   * always returns false.
   */
  private static boolean installNow()
  {
    if (isScheduled())
    {
      if (info.canInstall())
      {
        checker.launchInstaller();
      }
    }
    return false;
  }

  /**
   * Phase changes made from inside this class are passed to the context with the show flag false.
   */
  private static void setState(UpdatePhase phase)
  {
    notifyState(phase, false);
  }

  private static void notifyState(UpdatePhase phase, boolean changed)
  {
    info.setState(phase, changed);
  }

  /**
   * toString returns the localized label, so the choice alert can show the constants as their
   * labels.
   */
  private enum UpdateAvailableChoice
  {
    DOWNLOAD(Messages2.getString("download.action")),
    CHANGELOG(Messages2.getString("view.changelog.action")),
    CANCEL(Messages2.getString("cancel.action"));

    private final String label;

    private UpdateAvailableChoice(String label)
    {
      this.label = label;
    }

    public String toString()
    {
      return label;
    }
  }

  private enum InstallChoice
  {
    INSTALL(Messages2.getString("install.action")),
    CANCEL(Messages2.getString("cancel.action"));

    private final String label;

    private InstallChoice(String label)
    {
      this.label = label;
    }

    public String toString()
    {
      return label;
    }
  }

  private enum AutoCheckChoice
  {
    TURN_OFF(Messages2.getString("turn.off.check.action")),
    KEEP(Messages2.getString("keep.check.action"));

    private final String label;

    private AutoCheckChoice(String label)
    {
      this.label = label;
    }

    public boolean isTurnOff()
    {
      return this == TURN_OFF;
    }

    public String toString()
    {
      return label;
    }
  }
}
