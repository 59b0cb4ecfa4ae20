/*
 * Runs on the Swing thread after a quick search hit: it hands the search text and match path to
 * the tree's highlighting renderer, redraws the node at the path it was given, which the search
 * thread passes as the previous match, and then calls the view's access$2100 helper.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.quicksearch.Highlighter;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class NodeUpdateTask implements Runnable
{
  final CallTreeController model;
  final TreePath path;
  final QuickSearchThread searchThread;

/**
 * Constructor
 */

NodeUpdateTask(QuickSearchThread thread, CallTreeController treeView, TreePath tp)
  {
  searchThread = thread;
  model = treeView;
  path = tp;
  }

@Override
public void run()
  {
  ((Highlighter) model.getTree().getCellRenderer()).setSearch(searchThread.view.treeSelection.getSearchText(), searchThread.view.restorePath);

  // A null path means there was no earlier match to redraw.
  if (path != null)
    model.getModel().nodeChanged((TreeNode) path.getLastPathComponent());

  AbstractCallTreeView.access$2100(searchThread.view);
  }
}
