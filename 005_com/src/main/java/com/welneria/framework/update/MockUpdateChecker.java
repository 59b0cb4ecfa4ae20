/*
 * Implements UpdateBackend for testing without a real installer backend, driven by JVM system
 * properties. ejt.updateScheduled sets the initial scheduled state, ejt.majorUpgradeAvailable
 * chooses between a fixed fake update entry and a major-upgrade result, and ejt.majorUpgradeMuted
 * is read on every isMuted call. A simulated download reports progress and marks the update as
 * scheduled, and launching the installer only calls checkNow on the UpdateManager context.
 */
package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;

import java.io.IOException;

public class MockUpdateChecker implements UpdateBackend
{
  private boolean updateScheduled;
  private boolean majorUpgradeEnabled = true;

  public MockUpdateChecker()
  {
    // Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
    // case.
    updateScheduled = Boolean.getBoolean("ejt.updateScheduled");
  }

  @Override
  public boolean isUpdateScheduled()
  {
    return updateScheduled;
  }

  @Override
  public boolean checkAndReset()
  {
    // Always true, so every call to checkForUpdates goes on to run a check.
    return true;
  }

  @Override
  public UpdateCheckResult fetchUpdateResult() throws UserCanceledException, IOException
  {
    // When the property is set, the result carries no entry, and UpdateManager then takes its
    // major-upgrade branch.
    boolean showMajor = Boolean.getBoolean("ejt.majorUpgradeAvailable");
    return new UpdateCheckResult(
      showMajor ? null : new UpdateDescriptorEntryImpl("1234", "test.exe", "99.0", 50000000l, "", false, false, "1.0", "99.0"),
      showMajor);
  }

  @Override
  public void startDownload(ProgressCallback progressListener) throws IOException
  {
    // Reports 0 through 99 with a 100 ms pause each, about ten seconds in total; an interrupt is
    // printed and the loop goes on.
    for (int i=0; i<100; i++)
    {
      try
      {
        progressListener.onProgress(i);
        Thread.sleep(100);
        updateScheduled = true;
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  } 

  @Override
  public void launchInstaller()
  {
    // Goes through UpdateManager's static context, so UpdateManager.init must have run.
    UpdateManager.getInfo().checkNow();
  }

  @Override
  public void setAutoCheckEnabled(boolean updatesDisabled)
  {
    // The value is stored as passed in and returned by isAutoCheckEnabled.
    majorUpgradeEnabled = updatesDisabled;
  }

  @Override
  public boolean isAutoCheckEnabled()
  {
    return majorUpgradeEnabled;
  }

  @Override
  public boolean markNoticeShown(String newVersion)
  {
    // Returning false makes UpdateManager pass true as the show flag for every available update.
    return false;
  }

  @Override
  public boolean isDownloaded(UpdateDescriptorEntry entry)
  {
    return false;
  }

  @Override
  public boolean isMuted(int majorVersion)
  {
    return Boolean.getBoolean("ejt.majorUpgradeMuted");
  }

  @Override
  public void muteMajorUpgrade(int majorVersion)
  {
  }
}
