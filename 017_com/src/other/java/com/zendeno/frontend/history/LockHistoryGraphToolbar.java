/*
 * Fills the toolbar with the graph's previous and next actions and a separator ahead of the
 * inherited entries. The view must be a LockHistoryGraph, or the cast fails.
 */
package com.zendeno.frontend.history;

import com.common.gui.swing.toolbar.ToolBarContent;

public class LockHistoryGraphToolbar extends MonitorGraphToolbar {
  public LockHistoryGraphToolbar(MonitorGraphView graph) {
    super(graph);
  }

  @Override
  protected void populateToolbar(ToolBarContent toolbar) {
    LockHistoryGraph graph = (LockHistoryGraph) view;

    toolbar.addAction(graph.getPreviousAction(), ToolBarContent.DEFAULT_GROUP);
    toolbar.addAction(graph.getNextAction(), ToolBarContent.DEFAULT_GROUP);
    toolbar.addSeparator(ToolBarContent.DEFAULT_GROUP);

    super.populateToolbar(toolbar);
  }
}
