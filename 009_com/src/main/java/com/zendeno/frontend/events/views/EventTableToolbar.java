/*
 * Toolbar for an event table view that adds the view's control panel, followed by a gap, after the
 * base controls when the view has such a panel.
 */
package com.zendeno.frontend.events.views;

import com.welneria.framework.gui.layout.BarBuilder;
import com.zendeno.frontend.toplevel.probe.eventtable.controls.ControlPanel;

public class EventTableToolbar extends EventToolbar {

  private EventTableView view;

  public EventTableToolbar(EventTableView view) {
    super(view, false);
    this.view = view;
    // init runs only after the view field is set, since fillBar reads it.
    init();
  }

  @Override
  protected void fillBar(BarBuilder builder) {
    super.fillBar(builder);
    ControlPanel panel = view.getControlPanel();
    if (panel != null) {
      builder.add(panel, BarBuilder.GAP);
      builder.addGap(BarBuilder.GAP);
    }
  }
}
