/*
 * Shows the total pause time of each collection as a duration column and sums it into a column
 * total. getValue and computeTotal share extractSumOfPauses, so a cell and its share of the total
 * always use the same microsecond value.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class SumOfPausesColumn extends GcColumn
{

  public SumOfPausesColumn()
  {
    super(ProbeMessages.getString("sum.of.pauses.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    return extractSumOfPauses(gc);
  }

  protected long extractSumOfPauses(GarbageCollection gc)
  {
    // Integer division by 1000 converts nanoseconds to whole microseconds and drops the remainder:
    // 1,500,999 ns gives 1500.
    return gc.getSumOfPausesNanos() / 1000;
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
    return extractSumOfPauses((GarbageCollection) value);
  }

}
