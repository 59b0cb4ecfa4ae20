/*
 * Table column headed "Shallow Size" whose cell value is each HeapDumpSetEntry's getDeepSize()
 * result, drawn by a ShallowSizeRenderer under the CUSTOM cell type.
 */
package com.zendeno.frontend.i.c.b.b.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.history.table.ColumnType;

public class ShallowSizeColumn extends Column
{
  /**
   * Package-visible so ShallowSizeRenderer can read it on every render; true means sizes are
   * formatted rather than shown raw.
   */
  boolean humanReadable = true;

  public ShallowSizeColumn()
  {
    super("Shallow Size");
  }

  public Object getShallowSize(HeapDumpSetEntry anQueuedRow)
  {
    return anQueuedRow.getDeepSize();
  }

  @Override
  protected ColumnType getCellType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer()
  {
    return new ShallowSizeRenderer(this);
  }

  public void setHumanReadable(boolean aBoolean)
  {
    humanReadable = aBoolean;
  }

  @Override
  public Object getCellValue(Object o)
  {
    return getShallowSize((HeapDumpSetEntry) o);
  }
}
