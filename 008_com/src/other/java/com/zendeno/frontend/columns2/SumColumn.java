/*
 * Numeric column for one sum of a frame field. index picks the field, sumIndex picks which of that
 * field's sums to read, and " Sum" is appended to the name in the title.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * Sum column.
 */
public class SumColumn extends NumericColumn {

  /* ----------------------------------------------------------------------- */

  private int sumIndex;

  /* ----------------------------------------------------------------------- */

  public SumColumn(int index, String value, String name, int sumIndex) {
    // The base builds the title as TextUtils.capitalize(value), a space, then name with " Sum"
    // appended.
    super(index, value, name + " Sum");
    // Kept separate from the field index held by the base, since a single field can carry several
    // sums.
    this.sumIndex = sumIndex;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Long getValue(TimedFrame timedFrame) {
    return getNumericValue(timedFrame);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected long getNumericValue(TimedFrame timedFrame) {
    // Two lookups happen here: getField selects the field by the constructor's index, then getSum
    // selects the sum by sumIndex.
    return getField(timedFrame).getSum(sumIndex);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.INTEGER_NUMBER;
  }

  /* ----------------------------------------------------------------------- */
}
