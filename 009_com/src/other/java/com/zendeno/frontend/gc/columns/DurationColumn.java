/*
 * Duration column that shows each PhaseList's duration scaled down by 1000, in CALCULATE mode, so
 * that rows are summed.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.result.table.ColumnType;

public class DurationColumn extends GcColumn {

  public DurationColumn() {
    super(Messages.getString("duration.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return Long.valueOf(extractDuration(phaseList));
  }

  /**
   * Integer division drops the remainder rather than rounding, so a raw 2,500,999 becomes 2,500.
   */
  protected long extractDuration(PhaseList phaseList) {
    return phaseList.getDuration() / 1000L;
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
   * Totals use the same scaled value as the cells, so the sum agrees with what the rows show.
   */
  @Override
  protected long getTotalContribution(Object value) {
    return extractDuration((PhaseList)value);
  }
}
