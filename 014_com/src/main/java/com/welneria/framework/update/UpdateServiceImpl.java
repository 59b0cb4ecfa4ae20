/*
 * Adapts the install4j update API to the application's update service. It fetches the update entry
 * from the host's URL, launches the updater to download it, and later runs the scheduled update,
 * shutting down through the host. Fetching is skipped when the install directory cannot be
 * written. A per-version preference remembers which update notices were already shown.
 */
package com.welneria.framework.update;

import com.welneria.framework.FrameworkApplication;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

public class UpdateServiceImpl implements UpdateService {

  @Override
  public boolean isDownloaded() {
    return UpdateChecker.isUpdateScheduled();
  }

  @Override
  public boolean canCheckForUpdates() {
    return UpdateScheduleRegistry.checkAndReset();
  }

  @Override
  public UpdateDescriptorEntry fetchUpdateEntry() throws UserCanceledException, IOException {
    // Returns null without contacting the server when the install location is not writable, so
    // callers must handle a null entry.
    if (! isInstallLocationWritable())
      return null;
    return UpdateChecker.getUpdateDescriptor(UpdateManager.getHost().getUpdateUrl(), ApplicationDisplayMode.GUI)
          .getPossibleUpdateEntry();
  }

  private static boolean isInstallLocationWritable() {
    try {
      Path path = FrameworkApplication.getInstance().getAppDirectory().toPath();
      // A read-only file store always fails. On Windows and macOS the per-path writability check
      // is skipped; elsewhere the directory itself must be writable.
      return ! Files.getFileStore(path).isReadOnly() &&
                (Util.isWindows() || Util.isMacOS() || Files.isWritable(path));
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void downloadUpdate() throws IOException {
    UpdateManager.launch(UpdateManager.getHost().getUpdaterApplicationId(), null, true);
  }

  @Override
  public void installUpdate() {
    // The host's shutdown method is passed as the callback that closes the application for the
    // update.
    UpdateChecker.executeScheduledUpdate(null, true, UpdateManager.getHost()::shutdown);
  }

  @Override
  public void setAutoUpdateEnabled(boolean enabled) {
    // the flag is not evaluated, the schedule is always switched off
    UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.NEVER);
  }

  @Override
  public boolean isAutoUpdateEnabled() {
    // Any schedule other than NEVER counts as enabled.
    return UpdateScheduleRegistry.getUpdateSchedule() != UpdateSchedule.NEVER;
  }

  @Override
  public boolean isVersionIgnored(String ver) {
    // returns whether the notice was already recorded and records it if not
    Preferences prefsRoot = Preferences.userRoot();
    Preferences node = prefsRoot.node(FrameworkApplication.getInstance().getApplicationName2()).node("updateNotice");
    // Example: for version "2.1" the first call finds nothing, stores true and returns false;
    // every later call returns true.
    boolean found = node.getBoolean(ver, false);
    if (!found) {
      node.putBoolean(ver, true);
      try {
        prefsRoot.flush();
      } catch (Throwable ex) {}
    }
    return found;      
  }
  
  @Override
  public boolean isEntryIgnored(UpdateDescriptorEntry entry) {
    return entry.isDownloaded();
  }
}
