/*
 * String column titled "ID" whose cells show each frame's getThreadId2 value. It overrides the
 * minimum width (80), the span (2) and aggregate (true) as public methods.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * The ID column.
 */
public class IdColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  public IdColumn() {
    super("ID");
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Object getValue(TimedFrame timedFrame) {
    // The value is returned unchanged as an Object, even though the column declares itself STRING.
    return timedFrame.getThreadId2();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.STRING;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getMinWidth() {
    return 80;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getSpan() {
    int span = 2;
    return span;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public boolean isAggregate() {
    return true;
  }

  /* ----------------------------------------------------------------------- */
}
