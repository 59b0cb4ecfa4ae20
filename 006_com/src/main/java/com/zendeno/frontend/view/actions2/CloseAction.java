/*
 * Toolbar action labelled "Close" with the remove icon. When triggered, it asks the comparison
 * panel given at construction to remove its comparison.
 */
package com.zendeno.frontend.view.actions2;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class CloseAction extends ToolbarAction {
  private static final Icon icon = IconLoader.removeIcon;

  private ComparisonPanel controller;

  public CloseAction(ComparisonPanel controller) {
    this.controller = controller;

    putValue(Action.NAME, "Close");
    putValue(Action.SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The event is ignored, and all the work is left to the panel.
    controller.removeComparison();
  }
}
