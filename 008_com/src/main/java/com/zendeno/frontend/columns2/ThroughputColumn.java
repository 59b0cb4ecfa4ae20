/*
 * Table column titled with the given value text plus "Throughput", whose cells hold the throughput
 * of one indexed frame field. Values are returned as Long and drawn by SizeRenderer, so they
 * appear as formatted sizes.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.probeviews.SizeRenderer;
import com.zendeno.frontend.table.ColumnType;
import com.sylanex.core.widgets.render.CellRenderer;

/**
 * Throughput column.
 */
public class ThroughputColumn extends NumericColumn {

  /* ----------------------------------------------------------------------- */

  public ThroughputColumn(int index, String value) {
    // The value text is capitalized by the base and goes before "Throughput" in the title.
    super(index, value, "Throughput");
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Long getValue(TimedFrame timedFrame) {
    // Returns a boxed Long, which is the type SizeRenderer casts each cell value to.
    return getNumericValue(timedFrame);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected long getNumericValue(TimedFrame timedFrame) {
    return getField(timedFrame).getThroughput();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected CellRenderer createRenderer() {
    // A new SizeRenderer is created on each call; because of this custom renderer, getColumnType
    // reports CUSTOM.
    return new SizeRenderer();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    return ColumnType.CUSTOM;
  }

  /* ----------------------------------------------------------------------- */
}
