/*
 * Shows the longest pause of each collection as a duration column.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class LongestPauseColumn extends GcColumn
{

  public LongestPauseColumn()
  {
    super(ProbeMessages.getString("longest.pause.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    // Divides by 1000 to turn the nanosecond value into microseconds, e.g. 3,000,000 ns becomes
    // 3000.
    return gc.getLongestPauseNanos() / 1000;
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.DURATION;
  }

}
