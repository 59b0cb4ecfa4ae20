/*
 * Abstracts the update operations UpdateManager relies on: schedule checks, fetching update
 * information, downloading and installing, the auto-check setting, and persisted notice and mute
 * flags. InstallerUpdateBackend implements it with install4j; UpdateManager uses a mock when
 * ejt.mockUpdate is set.
 */
package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;

public interface UpdateBackend {

  boolean isUpdateScheduled();

  boolean checkAndReset();

  UpdateCheckResult fetchUpdateResult() throws UserCanceledException, IOException;

  void startDownload(ProgressCallback callback) throws IOException;

  void launchInstaller();

  void setAutoCheckEnabled(boolean enabled);

  boolean isAutoCheckEnabled();

  /**
   * In InstallerUpdateBackend this returns whether the version's notice was already recorded, and
   * records it if not.
   */
  boolean markNoticeShown(String version);

  boolean isDownloaded(UpdateDescriptorEntry updateEntry);

  boolean isMuted(int newMajorVersion);

  void muteMajorUpgrade(int majorVersion);

}
