/*
 * Column titled "Transposed Header" whose every cell holds the string "Value", typed as STRING.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * Column with the transposed header that always shows a constant value.
 */
public class ValueColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  public ValueColumn() {
    super("Transposed Header");
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Object getValue(TimedFrame timedFrame) {
    // The frame is never read, so any frame, including null, gives "Value".
    return "Value";
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected ColumnType getColumnType() {
    return ColumnType.STRING;
  }

  /* ----------------------------------------------------------------------- */
}
