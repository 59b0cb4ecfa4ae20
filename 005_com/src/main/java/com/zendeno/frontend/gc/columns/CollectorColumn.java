/*
 * Supplies the text column that shows the name reported by each garbage collection record; unlike
 * the cause column it keeps the inherited preferred width and only overrides the horizontal
 * alignment value.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class CollectorColumn extends GcColumn
{

  public CollectorColumn()
  {
    super(ProbeMessages.getString("collector.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    return gc.getName();
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.STRING;
  }
  
  @Override
  protected int getHorizontalAlignment()
  {
    return -1;
  }
  
}
