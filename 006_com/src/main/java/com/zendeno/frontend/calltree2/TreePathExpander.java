/*
 * Marks the last node of each accepted path as selected; paths of a single element, the root
 * alone, and paths ending in something other than a CallTreeNode are skipped.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TreePathConsumer;

import javax.swing.tree.TreePath;

class TreePathExpander implements TreePathConsumer
{
  final AbstractCallTreeView view;

/**
 * Constructor
 */

TreePathExpander(AbstractCallTreeView callTreeView)
  {
  view = callTreeView;
  }

@Override
public void accept(TreePath tp)
  {
  if (tp.getPathCount() > 1 && tp.getLastPathComponent() instanceof CallTreeNode)
    ((CallTreeNode) tp.getLastPathComponent()).setSelected(true);
  }
}
