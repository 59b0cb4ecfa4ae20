/*
 * Implements the update backend on the install4j update API. It checks and resets the update
 * schedule and fetches the update descriptor. It probes a companion ".nextAvailable" URL for a
 * newer major version. Downloads go through UpdateManager.launch with the updater application, and
 * a scheduled update runs on its own thread. The update URL and the updater application id come
 * from UpdateManager.getInfo(). Per-version notice flags and per-major-version mute flags are
 * booleans in the user Preferences tree under the application's preference root path, and each of
 * these writes is followed by a flush of the user root.
 */
package com.welneria.framework.update;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;

import com.welneria.framework.AppContext;

import java.io.IOException;
import java.nio.file.Files;
import java.util.prefs.Preferences;

public class InstallerUpdateBackend implements UpdateBackend {

  @Override
  public boolean isUpdateScheduled() {
    return UpdateChecker.isUpdateScheduled();
  }

  @Override
  public boolean checkAndReset() {
    return UpdateScheduleRegistry.checkAndReset();
  }

  @Override
  public UpdateCheckResult fetchUpdateResult() throws UserCanceledException, IOException {
    // Both lookups run in sequence on the calling thread, and checkNextAvailable never throws, so
    // only the descriptor fetch can raise the declared exceptions.
    return new UpdateCheckResult(fetchUpdateDescriptor(), checkNextAvailable());
  }

  private UpdateDescriptorEntry fetchUpdateDescriptor() throws UserCanceledException, IOException {
    // Boolean.getBoolean is true only when the system property equals "true" ignoring case. In
    // every other case, as when the installation cannot auto-update, null is returned, which
    // callers treat as no update entry.
    if (canAutoUpdate() && !Boolean.getBoolean("ejt.preventAutoUpdate")) {
      return UpdateChecker.getUpdateDescriptor(UpdateManager.getInfo().getUpdateUrl(), ApplicationDisplayMode.GUI).getPossibleUpdateEntry();
    } else {
      return null;
    }
  }
  
  private boolean checkNextAvailable() {
    // An update URL ending in "updates.xml" is probed as "updates.xml.nextAvailable". Any text
    // response counts as available whatever its content, while an IO error or a cancel counts as
    // not available.
    String nextAvailableURL = UpdateManager.getInfo().getUpdateUrl()+".nextAvailable";
    try (TextRequestHandler requestHandler = new TextRequestHandler(1);) {
      requestHandler.connect(nextAvailableURL).getTextResponse();
      return true;
    } catch(IOException | UserCanceledException ex) {
      return false;
    } 
  }

  /**
   * True only when the home directory's file store is writable and the platform is macOS, or is
   * Windows or Linux and not an archive installation. An IOException from the file store lookup is
   * printed and treated as no auto-update.
   */
  private static boolean canAutoUpdate() {
    try {
      return
          !Files.getFileStore(AppContext.getInstance().getHomeDirectory().toPath()).isReadOnly()
          && (
              (Util.isWindows() && !Util.isArchive())
              || Util.isMacOS()
              || (Util.isLinux() && !Util.isArchive())
          );
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  @Override
  public void startDownload(ProgressCallback callback) throws IOException {
    // No extra arguments and blocking=true, so this returns only after the updater exits. The
    // boolean from launch, false when another launch is already running, is dropped here.
    UpdateManager.launch(UpdateManager.getInfo().getUpdaterApplicationId(), null, true, callback);
  }
  
  /**
   * The thread is started and never joined, so this returns at once.
   */
  @Override
  public void launchInstaller() {
    // run on a separate thread, not on the calling thread
    new Thread(()->UpdateChecker.executeScheduledUpdate(null, true, UpdateManager.getInfo()::checkNow)).start();
  }

  @Override
  public void setAutoCheckEnabled(boolean enabled) {
    UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.NEVER);
  }

  @Override
  public boolean isAutoCheckEnabled() {
    // Any schedule other than NEVER counts as enabled.
    return UpdateScheduleRegistry.getUpdateSchedule() != UpdateSchedule.NEVER;
  }

  @Override
  public boolean markNoticeShown(String version) {
    // Returns the flag as it was before this call. The first call for "2.0" returns false and
    // stores true, and every later call for "2.0" returns true.
    Preferences prefs = rootNode().node("updateNotice");
    boolean shown = prefs.getBoolean(version, false);
    if (!shown) {
      prefs.putBoolean(version, true);
      flushPrefs();
    }
    return shown;
  }

  @Override
  public boolean isDownloaded(UpdateDescriptorEntry updateEntry) {
    return updateEntry.isDownloaded();
  }

  @Override
  public void muteMajorUpgrade(int majorVersion) {
    // The key is the decimal major version, so 12 is stored under "12".
    muteNode().putBoolean(String.valueOf(majorVersion), true);
    flushPrefs();
  }

  @Override
  public boolean isMuted(int majorVersion) {
    return muteNode().getBoolean(String.valueOf(majorVersion), false);
  }

  private Preferences muteNode() {
    return rootNode().node("muteMajorUpgradeMessage");
  }

  private Preferences rootNode() {
    return Preferences.userRoot().node(AppContext.getInstance().getPreferenceRootPath());
  }

  /**
   * Flushes the whole user root, not only the changed node. Any Throwable is swallowed, so callers
   * never see a flush failure.
   */
  private void flushPrefs() {
    try {
      Preferences.userRoot().flush();
    } catch (Throwable ignored) {
    }
  }

}
