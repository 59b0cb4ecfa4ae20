/*
 * Table column headed "Priority", default width 50, whose cell value is the Integer from each
 * HeapDumpSetEntry's getNumber().
 */
package com.zendeno.frontend.i.c.b.b.columns;

import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.history.table.ColumnType;

public class PriorityColumn extends Column
{
  public PriorityColumn()
  {
    super("Priority");
  }

  public Integer getPriority(HeapDumpSetEntry anQueuedRow)
  {
    return anQueuedRow.getNumber();
  }

  @Override
  public ColumnType getCellType()
  {
    return ColumnType.STRING;
  }

  @Override
  public int getDefaultWidth()
  {
    return 50;
  }

  @Override
  public Object getCellValue(Object o)
  {
    // Row objects must be HeapDumpSetEntry instances or the cast throws ClassCastException.
    return getPriority((HeapDumpSetEntry) o);
  }
}
