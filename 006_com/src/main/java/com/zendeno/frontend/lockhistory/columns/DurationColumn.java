/*
 * Totaled column that shows each record's duration, read straight from the record and drawn with a
 * time renderer. The same value fills the cell, boxed as a Long, and feeds the per-row sum that
 * builds the total.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.ui.TimeCellRenderer;

public class DurationColumn extends LockingColumn
{
  public DurationColumn()
  {
    super("Duration");
  }

  public Long duration(MonitorRecord monitorEntry)
  {
    return durationMillis(monitorEntry);
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer()
  {
    return new TimeCellRenderer();
  }

  @Override
  protected int getDefaultWidth()
  {
    return 100;
  }

  @Override
  protected int getMaxRows()
  {
    return 2;
  }

  @Override
  public boolean isTotaled()
  {
    return true;
  }

  protected long durationMillis(MonitorRecord monitorEntry)
  {
    return monitorEntry.getDuration();
  }

  /**
   * The total and the cells both go through durationMillis, so overriding that one method changes
   * both together.
   */
  @Override
  protected long getSumValue(Object o)
  {
    return durationMillis((MonitorRecord)o);
  }

  @Override
  public Object getCellValue(Object o)
  {
    return duration((MonitorRecord)o);
  }
}
