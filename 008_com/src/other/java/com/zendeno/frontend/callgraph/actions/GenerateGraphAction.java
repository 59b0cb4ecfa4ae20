/*
 * Action that asks CpuLoadPanel to generate a graph. The constructor stores the panel and sets the
 * name, icons, tooltip and toolbar text that menus and toolbars read.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.cpu.callgraph.CpuLoadPanel;
import com.sylanex.widgets.ActionBase;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GenerateGraphAction extends ActionBase {
  
  private final static Icon generateIconLarge = GuiHelper.loadIcon("create_graph_24.png");
  private final static Icon generateIconSmall = GuiHelper.loadIcon("create_graph_16.png");
  
  private CpuLoadPanel controller;
  
  public GenerateGraphAction(CpuLoadPanel controller) {
    // AddNodesToGraphAction disables itself in its constructor, but this action does not, so it
    // keeps whatever enabled state ActionBase starts with.
    this.controller = controller;
    putValue(NAME, "Generate Graph");
    putValue(SMALL_ICON, generateIconSmall);
    putValue("largeIcon", generateIconLarge);
    putValue(SHORT_DESCRIPTION, "Generate a new graph based on the current profiling data.");
    putValue("toolbarText", new String[] { "Generate", "Graph" });
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    controller.generateGraph();
  }
}
