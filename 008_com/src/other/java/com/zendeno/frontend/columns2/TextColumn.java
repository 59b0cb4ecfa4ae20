/*
 * String column whose title is supplied by the caller but whose cells always show the frame's
 * getThreadName2 value. It is wide (minimum 400).
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * Text column with a configurable title.
 */
public class TextColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  public TextColumn(String description) {
    super(description);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Object getValue(TimedFrame timedFrame) {
    // The description only sets the title; cell content is the same whatever text was passed in.
    return timedFrame.getThreadName2();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.STRING;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getMinWidth() {
    return 400;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getLineCount() {
    // Unlike the 2, 3 and 5 that TimeColumn, TypeColumn and ProbeFieldColumn return, this column
    // returns -1 as its line count.
    return -1;
  }

  /* ----------------------------------------------------------------------- */
}
