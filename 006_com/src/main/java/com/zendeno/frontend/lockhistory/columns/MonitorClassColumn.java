/*
 * String column that describes the class owning each record's monitor, built by MonitorTexts from
 * the frame's session view.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.monitor.MonitorTexts;

public class MonitorClassColumn extends LockingColumn
{
  private FrontendFrame session;

  public MonitorClassColumn(FrontendFrame session)
  {
    super("Monitor Class");
    this.session = session;
    // init() is called here, after session is assigned, and shouldInit returns false, so anything
    // init reaches that reads session already sees it set.
    init();
  }

  @Override
  protected boolean shouldInit()
  {
    return false;
  }

  public String monitorClassName(MonitorRecord monitorEntry)
  {
    // The session view is fetched on every call rather than kept.
    return MonitorTexts.describeOwnerClass(session.getSessionView(), monitorEntry);
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.STRING;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 150;
  }

  @Override
  protected int getMaxRows()
  {
    return -1;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return monitorClassName((MonitorRecord)o);
  }
}
