/*
 * Base for wrapping string columns that show a thread. Each subclass supplies threadId, and
 * formatThread turns that ID into text through MonitorTexts, using the session view and a true
 * flag. Like the other columns that need the frame, it stores the frame and calls init() itself
 * afterwards, with shouldInit returning false.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.monitor.MonitorTexts;

public abstract class ThreadColumn extends LockingColumn
{
  private FrontendFrame session;

  protected ThreadColumn(String name, FrontendFrame frame)
  {
    super(name);
    session = frame;
    init();
  }

  @Override
  protected boolean shouldInit()
  {
    return false;
  }

  protected abstract Long threadId(MonitorRecord monitorEntry);

  @Override
  protected int getDefaultWidth()
  {
    return 180;
  }

  @Override
  protected int getMaxRows()
  {
    return -1;
  }

  public String formatThread(MonitorRecord monitorEntry)
  {
    return MonitorTexts.describeThread(session.getSessionView(), threadId(monitorEntry), true);
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.STRING;
  }

  @Override
  protected boolean isWrapping()
  {
    return true;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return formatThread((MonitorRecord)o);
  }
}
