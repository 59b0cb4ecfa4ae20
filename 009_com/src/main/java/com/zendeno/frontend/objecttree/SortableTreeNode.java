package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.checktree.CheckTreeNode;

import java.util.Comparator;

import javax.swing.tree.DefaultTreeModel;

/**
 * Check-tree node whose children can be sorted recursively.
 */
public abstract class SortableTreeNode extends CheckTreeNode
{
  // Nodes of the same class are ordered by their sort key; otherwise nodes that sort first come before the others
  private static final Comparator<SortableTreeNode> nodeOrder = (p1, p2) -> {
    // The sort key comparison needs both nodes to be the same class.
    if (p1.getClass() == p2.getClass()) {
      return p1.getSortKey().compareTo(p2.getSortKey());
    }
    // This never returns 0 and only asks p1, so for mixed classes the result is consistent only
    // when exactly one of the two classes sorts first.
    return p1.sortsFirst() ? -1 : 1;
  };

  public SortableTreeNode(DefaultTreeModel model, boolean cleanup)
  {
    super(model, cleanup);
  }

  protected boolean sortsFirst()
  {
    return false;
  }

  public void sortChildren()
  {
    // A node that has never had children has a null list and needs no sorting.
    if (this.children != null) {
      this.children.sort((p1, p2) -> nodeOrder.compare((SortableTreeNode)p1, (SortableTreeNode)p2));

      int count = getChildCount();
      for (int i = 0; i < count; i++)
        ((SortableTreeNode)getChildAt(i)).sortChildren();
    }
  }
}
