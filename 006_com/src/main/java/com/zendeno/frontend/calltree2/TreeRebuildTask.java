/*
 * Runs a tree rebuild through the view's access$1000 helper, with the view's refreshing flag set
 * while it runs.
 */
package com.zendeno.frontend.calltree2;

import java.util.List;

class TreeRebuildTask implements Runnable
{
  final CallTreeController model;
  final CallTree filter;
  final boolean keepExpanded;
  final List nodes;
  final AbstractCallTreeView view;

/**
 * Constructor
 */

TreeRebuildTask(AbstractCallTreeView callTreeView, CallTreeController treeView, CallTree callTree, boolean keepExpand, List list)
  {
  view = callTreeView;
  model = treeView;
  filter = callTree;
  keepExpanded = keepExpand;
  nodes = list;
  }

@Override
public void run()
  {
  ((AbstractCallTreeView) view).refreshing = true;
  
  // Without an explicit node list the view's selectedItems are passed; they are cleared afterwards
  // in either case, so they serve one rebuild only.
  AbstractCallTreeView.access$1000(view, model, filter, keepExpanded, nodes == null ? view.selectedItems : nodes);
  view.selectedItems = null;

  ((AbstractCallTreeView) view).refreshing = false;
  }
}
