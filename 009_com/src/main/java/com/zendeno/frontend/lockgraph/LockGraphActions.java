/*
 * Builds the graph's right-click menu in one group: the heap-walker action, the layout action and
 * the frame's export action, with dividers between them.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.stacktrace.InitializedMenu;

public class LockGraphActions extends InitializedMenu {
  protected AbstractLockGraphView view;

  public LockGraphActions(AbstractLockGraphView view) {
    // Assigned before initialize() because buildMenu dereferences it.
    this.view = view;
    this.initialize();
  }

  @Override
  protected void buildMenu(MenuBuilder builder) {
    builder.add(this.view.getGraphPanel().getToolbar(), MenuBuilder.GROUP_DEFAULT);
    builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
    builder.add(this.view.getLayoutAction(), MenuBuilder.GROUP_DEFAULT);
    builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
    builder.add(this.view.getGraphPanel().getFrame().getExportAction(), MenuBuilder.GROUP_DEFAULT);
  }
}
