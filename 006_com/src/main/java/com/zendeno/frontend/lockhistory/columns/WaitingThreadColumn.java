/*
 * Thread column for the waiting thread, taking its ID from getWaitingThreadId on each record.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;

public class WaitingThreadColumn extends ThreadColumn
{
  public WaitingThreadColumn(FrontendFrame session)
  {
    super("Waiting Thread", session);
  }

  @Override
  protected Long threadId(MonitorRecord monitorEntry)
  {
    return monitorEntry.getWaitingThreadId();
  }
}
