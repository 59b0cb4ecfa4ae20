/*
 * Action that passes its event to CpuLoadPanel.addNodesToGraph. The constructor stores the panel
 * and sets the values that menus and toolbars read: the name, small and large icons, tooltip and
 * two-part toolbar text.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.cpu.callgraph.CpuLoadPanel;
import com.sylanex.widgets.ActionBase;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddNodesToGraphAction extends ActionBase {

  /**
   * Both icons are static fields, so each is loaded once and shared by every instance.
   */
  private final static Icon addIconLarge = GuiHelper.loadIcon("element_add_24.png");
  private final static Icon addIconSmall = GuiHelper.loadIcon("element_add_16.png");

  private CpuLoadPanel controller;

  public AddNodesToGraphAction(CpuLoadPanel controller) {
    putValue(Action.NAME, "Add Nodes To Graph");
    putValue(Action.SMALL_ICON, addIconSmall);
    putValue("largeIcon", addIconLarge);
    putValue(Action.SHORT_DESCRIPTION, "Add other nodes to the current call graph.");
    putValue("toolbarText", new String[] { "Add", "Methods" });
    this.controller = controller;
    // The action starts disabled and cannot fire until some caller calls setEnabled(true).
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    controller.addNodesToGraph();
  }

}
