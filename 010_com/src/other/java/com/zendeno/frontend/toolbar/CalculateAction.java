/*
 * A toolbar action whose name, tooltip and toolbar text come from a statistics calculable
 * descriptor and are read again by refresh. A shared icon is applied on construction, and
 * performing the action calls the descriptor's isCalculable.
 */
package com.zendeno.frontend.toolbar;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.statistics.view.StatisticsCalculable;

import java.awt.event.ActionEvent;

public class CalculateAction extends ToolbarAction {
  private static final ActionIcon icon = Dialogs.loadActionIcon("calculate.svg");

  private StatisticsCalculable descriptor;

  public CalculateAction(StatisticsCalculable descriptor) {
    this.descriptor = descriptor;
    icon.applyTo(this);
    refresh();
  }

  /**
   * The constructor calls this once; call it again whenever the descriptor's texts change.
   */
  public void refresh() {
    setActionName(descriptor.getActionName());
    putValue(SHORT_DESCRIPTION, descriptor.getActionDescription());
    setToolbarText(descriptor.getToolbarText());
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    descriptor.isCalculable();
  }
}
