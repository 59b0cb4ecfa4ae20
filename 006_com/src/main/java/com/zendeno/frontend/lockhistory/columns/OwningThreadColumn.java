/*
 * Thread column for the thread that owns the monitor, taking its ID from getOwningThreadId on each
 * record.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;

public class OwningThreadColumn extends ThreadColumn
{
  public OwningThreadColumn(FrontendFrame session)
  {
    super("Owning Thread", session);
  }

  @Override
  protected Long threadId(MonitorRecord monitorEntry)
  {
    return monitorEntry.getOwningThreadId();
  }
}
