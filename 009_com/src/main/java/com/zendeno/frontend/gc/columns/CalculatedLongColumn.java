/*
 * Base for integer-number columns that show one Long per PhaseList row. Subclasses supply only
 * getValue. This class fixes the type and the CALCULATE mode, and makes each row's total
 * contribution that same value unboxed.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.d.b.grid.ColumnType;

public abstract class CalculatedLongColumn extends GcColumn {

  public CalculatedLongColumn(String key) {
    super(key);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  public abstract Long getValue(PhaseList phaseList);

  /**
   * Unboxes the subclass's Long, so a null from getValue would throw here rather than add zero.
   */
  protected long extractValue(PhaseList phaseList) {
    return getValue(phaseList).longValue();
  }

  @Override
  public CalculationMode getCalculationMode() {
    return CalculationMode.CALCULATE;
  }

  @Override
  protected long getTotalContribution(Object value) {
    return extractValue((PhaseList)value);
  }
}
