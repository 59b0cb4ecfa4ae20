/*
 * Table column headed "Description" that shows each HeapDumpSetEntry's identifier as a string
 * cell, with a default width of 400.
 */
package com.zendeno.frontend.i.c.b.b.columns;

import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.history.table.ColumnType;

public class DescriptionColumn extends Column
{
  public DescriptionColumn()
  {
    super("Description");
  }

  /**
   * Returns the identifier unchanged; getCellValue casts each row object and routes it here.
   */
  public String describe(HeapDumpSetEntry anQueuedRow)
  {
    return anQueuedRow.getIdentifier();
  }

  @Override
  public ColumnType getCellType()
  {
    return ColumnType.STRING;
  }

  @Override
  public int getDefaultWidth()
  {
    return 400;
  }

  @Override
  protected int getMaxRows()
  {
    return -1;
  }

  @Override
  public Object getCellValue(Object o)
  {
    // The cell object must be a HeapDumpSetEntry, or the cast throws ClassCastException.
    return describe((HeapDumpSetEntry) o);
  }
}
