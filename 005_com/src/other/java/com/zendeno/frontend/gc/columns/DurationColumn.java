/*
 * Shows each collection's duration as a duration column and sums it into a column total; getValue
 * and computeTotal both go through extractDuration, so a cell and its share of the total use one
 * microsecond value.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class DurationColumn extends GcColumn
{
  public DurationColumn()
  {
    super(FrontendMessages.getMessage("duration.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    return extractDuration(gc);
  }

  protected long extractDuration(GarbageCollection gc)
  {
    // Integer division by 1000 turns nanoseconds into whole microseconds, e.g. 2,750,400 ns gives
    // 2750.
    return gc.getDurationNanos() / 1000;
  }

  @Override
  public ColumnBase.TotalMode getTotalMode()
  {
    return ColumnBase.TotalMode.CALCULATE;
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.DURATION;
  }

  @Override
  protected long computeTotal(GarbageCollection value)
  {
    return extractDuration((GarbageCollection) value);
  }

}
