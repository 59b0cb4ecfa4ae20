/*
 * Duration column that shows each PhaseList's sum of pauses scaled down by 1000, in CALCULATE
 * mode, so that rows are summed.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class SumOfPausesColumn extends GcColumn {

  public SumOfPausesColumn() {
    super(Messages.getString("sum.of.pauses.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return Long.valueOf(extractSumOfPauses(phaseList));
  }

  /**
   * Integer division drops the remainder, so a raw 1,999 becomes 1.
   */
  protected long extractSumOfPauses(PhaseList phaseList) {
    return phaseList.getSumOfPauses() / 1000L;
  }

  @Override
  public CalculationMode getCalculationMode() {
    return CalculationMode.CALCULATE;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DURATION;
  }

  /**
   * The total uses the same scaled value as the cell, keeping the sum consistent with the rows.
   */
  @Override
  protected long getTotalContribution(Object value) {
    return extractSumOfPauses((PhaseList)value);
  }
}
