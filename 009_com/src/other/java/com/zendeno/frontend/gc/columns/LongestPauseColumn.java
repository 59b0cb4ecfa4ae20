package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

/**
 * Duration column that shows each PhaseList's longest pause divided by 1000, with integer division
 * dropping any remainder. Unlike the duration and sum columns, it keeps the base calculation mode
 * and totals.
 */
public class LongestPauseColumn extends GcColumn {

  public LongestPauseColumn() {
    super(Messages.getString("longest.pause.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return Long.valueOf(phaseList.getLongestPause() / 1000L);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DURATION;
  }
}
