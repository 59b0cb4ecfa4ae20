/*
 * Supplies the text column that shows each garbage collection's cause, read straight from the
 * collection record, with a fixed preferred width of 200 and its own horizontal alignment value.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class CauseColumn extends GcColumn
{

  public CauseColumn()
  {
    super(ProbeMessages.getString("cause.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    return gc.getCause();
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.STRING;
  }

  @Override
  public int getPreferredWidth()
  {
    return 200;
  }

  @Override
  protected int getHorizontalAlignment()
  {
    return -1;
  }

}
