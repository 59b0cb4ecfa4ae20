/*
 * Mouse listener that calls the view's expandSelectedNode on a double-click. It acts only when the
 * press lands on a row whose path equals the current selection.
 */
package com.zendeno.frontend.memory.allocation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

class AllocationDoubleClickListener extends MouseAdapter
{
  final JTree tree;
  final AbstractAllocationView view;

  AllocationDoubleClickListener(AbstractAllocationView view, JTree tree)
  {
    this.view = view;
    this.tree = tree;
  }

  @Override
  public void mousePressed(MouseEvent ev)
  {
    if (ev.getClickCount() != 2)
      return;

    TreePath path = tree.getPathForLocation(ev.getX(), ev.getY());
    if (path == null)
      return;

    TreePath selectedPath = tree.getSelectionPath();

    // A press on empty space yields a null path and is ignored earlier; a press on a row other
    // than the selected one is ignored here.
    if (!path.equals(selectedPath))
      return;

    view.expandSelectedNode();
  }

}
