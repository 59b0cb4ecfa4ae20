/*
 * Table column headed "Instance Count" that shows, as an integer cell with default width 120, the
 * total instance count held in each HeapDumpSetEntry's data.
 */
package com.zendeno.frontend.i.c.b.b.columns;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.history.table.ColumnType;

public class InstanceCountColumn extends Column
{
  public InstanceCountColumn()
  {
    super("Instance Count");
  }

  public Object getInstanceCount(HeapDumpSetEntry anQueuedRow)
  {
    // getData() must return non-null for every row, since the count is read from it without a
    // check.
    HeapDumpSetData detail = anQueuedRow.getData();
    return detail.getTotalInstanceCount();
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 120;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return getInstanceCount((HeapDumpSetEntry) o);
  }
}
