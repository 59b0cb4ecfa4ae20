/*
 * Table column that shows the duration held in one indexed frame field. It returns the value as a
 * Long and draws it with a DurationFormatter, so cells show formatted durations instead of raw
 * numbers.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.views.util.DurationFormatter;
import com.zendeno.frontend.table.ColumnType;
import com.sylanex.core.widgets.render.CellRenderer;

/**
 * Duration column.
 */
public class DurationColumn extends NumericColumn {

  /* ----------------------------------------------------------------------- */

  public DurationColumn(int index, String name) {
    super(index, name, "Duration");
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Long getValue(TimedFrame timedFrame) {
    // Boxes the result of getNumericValue, so the shown value and the numeric value used by the
    // base come from one read.
    return getNumericValue(timedFrame);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected long getNumericValue(TimedFrame timedFrame) {
    return getField(timedFrame).getDuration();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected CellRenderer createRenderer() {
    // A new formatter is created on each call and serves as the cell renderer; this is why
    // getColumnType reports CUSTOM.
    return new DurationFormatter();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.CUSTOM;
  }

  /* ----------------------------------------------------------------------- */
}
