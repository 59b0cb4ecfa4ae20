/*
 * Base for event time columns that render values with a millisecond time cell renderer bound to
 * the main frame. These columns use the custom column type, a default width of 200 and a row
 * factor of 2.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.renderer.BaseCellRenderer;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.gui.components.TimeFormat;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.common.renderer.TimeCellRenderer;

public abstract class TimeColumn extends EventColumn {

  private MainFrame mainFrame;

  protected TimeColumn(String name, MainFrame mainFrame) {
    super(name);
    this.mainFrame = mainFrame;
    // init runs only after mainFrame is assigned, as createRenderer passes that frame to the
    // renderer. shouldInit returns false, leaving initialization to this call.
    init();
  }

  @Override
  protected BaseCellRenderer createRenderer() {
    return new TimeCellRenderer(mainFrame, true, false, true, false, TimeFormat.Unit.MILLISECONDS);
  }

  @Override
  protected boolean shouldInit() {
    return false;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }

  @Override
  public int getDefaultWidth() {
    return 200;
  }

  @Override
  protected int getRowFactor() {
    return 2;
  }
}
