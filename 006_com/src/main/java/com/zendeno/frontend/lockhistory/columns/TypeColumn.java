/*
 * Column whose cell value is the record's MonitorState itself, not text, drawn by a color cell
 * renderer.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.a.renderer.ColorCellRenderer;

public class TypeColumn extends LockingColumn
{
  public TypeColumn()
  {
    super("Type");
  }

  /**
   * The return type is Object, so the state reaches getCellValue without any conversion.
   */
  public Object eventType(MonitorRecord monitorEntry)
  {
    return monitorEntry.getState();
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer()
  {
    return new ColorCellRenderer();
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
  public Object getCellValue(Object o)
  {
    return eventType((MonitorRecord)o);
  }
}
