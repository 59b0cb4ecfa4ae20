/*
 * Integer column showing each record's monitor ID, widened to long and boxed as a Long for the
 * cell value.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.history.table.ColumnType;

public class MonitorIdColumn extends LockingColumn
{
  public MonitorIdColumn()
  {
    super("Monitor ID");
  }

  public Long monitorId(MonitorRecord monitorEntry)
  {
    // The cast widens the ID before boxing, so the cell always holds a Long.
    return (long) monitorEntry.getMonitorId();
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 70;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return monitorId((MonitorRecord)o);
  }
}
