/*
 * Base for integer-count collection columns: subclasses return a Long per collection, and this
 * class types the column as INTEGER_NUMBER with a calculated total, feeding each row's value into
 * that total through extractLong.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;

public abstract class NumericGcColumn extends GcColumn
{
  public NumericGcColumn(String baseKey)
  {
    super(baseKey);
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  public abstract Long getValue(GarbageCollection gc);

  protected long extractLong(GarbageCollection gc)
  {
    // Auto-unboxes the Long, so getValue must not return null here or a NullPointerException is
    // thrown.
    return getValue(gc);
  }

  @Override
  public ColumnBase.TotalMode getTotalMode()
  {
    return ColumnBase.TotalMode.CALCULATE;
  }

  @Override
  protected long computeTotal(GarbageCollection value)
  {
    return extractLong((GarbageCollection) value);
  }
}
