package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.FrontendFrame;

/**
 * Shows the thread that held the monitor, not the thread waiting on it.
 */
public class OwningThreadColumn extends ThreadColumn
{
  public OwningThreadColumn(FrontendFrame session)
  {
    super("Owning Thread", session);
  }

  @Override
  protected Long threadId(MonitorEntry monitorEntry)
  {
    return monitorEntry.getOwningThreadId();
  }
}
