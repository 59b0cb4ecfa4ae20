/*
 * Interval selection menu for the chrono panel that adds the panel controller's action at high
 * priority.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.d.b.charts.IntervalSelectionAction;
import com.zendeno.frontend.heapwalker2.ChronoPanel;

public class ChronoTreeHeader extends IntervalSelectionAction
{
  private ChronoPanel owner;

  public ChronoTreeHeader(ChronoPanel owner)
  {
    super(owner, false);
    this.owner = owner;
    initialize();
  }

  @Override
  protected void populate(MenuBuilder builder)
  {
    super.populate(builder);
    builder.addAction(owner.getController(), MenuBuilder.PRIORITY_HIGH);
  }
}
