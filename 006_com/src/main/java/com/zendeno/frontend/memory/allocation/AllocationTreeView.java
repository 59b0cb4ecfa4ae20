/*
 * Tree panel for the allocation call tree that differs from its base only in the popup it creates,
 * AllocationTreeContextMenu, which adds the aggregation action.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.tree.view.TreeViewPopupMenu;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import javax.swing.JTree;

public class AllocationTreeView extends TreeViewPanel
{
  public AllocationTreeView(AllocationCallTreeView callTreeView, JTree tree)
  {
    super(callTreeView, tree);
  }

  @Override
  protected TreeViewPopupMenu createPopupMenu()
  {
    return new AllocationTreeContextMenu(this);
  }

}
