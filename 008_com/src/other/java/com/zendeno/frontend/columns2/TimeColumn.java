/*
 * Base for the start and end time columns. It holds the main window, hands it to a
 * TimeValueFormatter that renders millisecond values, and fixes the type to CUSTOM, the minimum
 * width to 180 and the line count to 2. Subclasses supply only the title and getValue, and
 * initialization runs in this constructor.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.filter.format.TimeValueFormatter;
import com.zendeno.frontend.window.components.TimeUnits;
import com.zendeno.frontend.table.ColumnType;
import com.sylanex.core.widgets.render.CellRenderer;

/**
 * Base class for start and end time columns.
 */
public abstract class TimeColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  private MainWindow frontend;

  /* ----------------------------------------------------------------------- */

  protected TimeColumn(String name, MainWindow frontend) {
    super(name);
    // frontend is assigned before initialize runs, so createRenderer sees a non-null window if it
    // is called from there.
    this.frontend = frontend;

    initialize();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected CellRenderer createRenderer() {
    // MILLISECONDS matches the units of getStartTimeMillis and getEndTimeMillis, which the
    // subclasses return.
    return new TimeValueFormatter(frontend, true, false, true, TimeUnits.Unit.MILLISECONDS);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected boolean needsInit() {
    // Goes together with the explicit initialize call in the constructor.
    return false;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getMinWidth() {
    return 180;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected ColumnType getColumnType() {
    return ColumnType.CUSTOM;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getLineCount() {
    return 2;
  }

  /* ----------------------------------------------------------------------- */
}
