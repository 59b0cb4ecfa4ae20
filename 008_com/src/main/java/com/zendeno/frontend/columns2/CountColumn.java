/*
 * Table column that shows the count stored in one frame field, chosen by the index given at
 * construction. The boxed display value and the primitive value both come from readCount, so they
 * always agree, and the column is typed as an integer number.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * Count column.
 */
public class CountColumn extends NumericColumn {

  /* ----------------------------------------------------------------------- */

  public CountColumn(int index, String name) {
    // The name argument goes into the base's value slot, so the title is
    // TextUtils.capitalize(name), a space and "Count".
    super(index, name, "Count");
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Long getValue(TimedFrame timedFrame) {
    return readCount(timedFrame);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected long getNumericValue(TimedFrame timedFrame) {
    return readCount(timedFrame);
  }

  /* ----------------------------------------------------------------------- */

  private long readCount(TimedFrame timedFrame) {
    // getField uses the index passed to the constructor, so every row reads the same field
    // position in its own frame.
    ControlObject.FieldValue field = getField(timedFrame);
    return field.getCount();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.INTEGER_NUMBER;
  }

  /* ----------------------------------------------------------------------- */
}
