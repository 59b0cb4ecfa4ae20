/*
 * Toolbar action labelled "Rename" that shows the spacer icon. Each time it is triggered, it calls
 * rename on the comparison panel it was built with.
 */
package com.zendeno.frontend.view.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RenameAction extends ToolbarAction {
  private static final Icon icon = FrontendUtil.spacerIcon;

  private ComparisonPanel controller;

  public RenameAction(ComparisonPanel controller) {
    this.controller = controller;

    putValue(NAME, "Rename");
    putValue(SMALL_ICON, icon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The event is ignored, and renaming is left entirely to the panel.
    controller.rename();
  }
}
