package com.welneria.framework.update;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;

import java.io.IOException;

public class MockUpdateChecker implements UpdateService
{
  private boolean updateScheduled;
  private boolean majorUpgradeEnabled = true;

  public MockUpdateChecker()
  {
    updateScheduled = Boolean.getBoolean("ejt.updateScheduled");
  }

  @Override
  public boolean isUpdateScheduled()
  {
    return updateScheduled;
  }

  @Override
  public boolean checkAndResetSchedule()
  {
    // Always true, so every startup check goes ahead.
    return true;
  }

  @Override
  public UpdateCheckResult getCheckResult() throws UserCanceledException, IOException
  {
    // With ejt.majorUpgradeAvailable, only the major-upgrade flag is returned. Otherwise a fake
    // entry with version 99.0 is returned.
    boolean showMajor = Boolean.getBoolean("ejt.majorUpgradeAvailable");
    return new UpdateCheckResult(
      showMajor ? null : new UpdateDescriptorEntryImpl("1234", "test.exe", "99.0", 50000000l, "", false, false, "1.0", "99.0"),
      showMajor);
  }

  @Override
  public void downloadUpdate(UpdateProgressListener progressListener) throws IOException
  {
    // Reports 0 to 99 at about 100 ms each, so a full download takes about ten seconds.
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
  public void scheduleUpdate()
  {
    // Calls back into the context instead of installing.
    UpdateManager.getInfo().checkNow();
  }

  @Override
  public void setUpdatesDisabled(boolean updatesDisabled)
  {
    // The value is stored as passed in and returned by isAutoUpdateEnabled.
    majorUpgradeEnabled = updatesDisabled;
  }

  @Override
  public boolean isAutoUpdateEnabled()
  {
    return majorUpgradeEnabled;
  }

  @Override
  public boolean markNoticeShown(String newVersion)
  {
    return false;
  }

  @Override
  public boolean isDownloaded(UpdateDescriptorEntry entry)
  {
    return false;
  }

  @Override
  public boolean isMajorUpgradeMuted(int majorVersion)
  {
    return Boolean.getBoolean("ejt.majorUpgradeMuted");
  }

  @Override
  public void muteMajorUpgradeMessage(int majorVersion)
  {
  }
}
