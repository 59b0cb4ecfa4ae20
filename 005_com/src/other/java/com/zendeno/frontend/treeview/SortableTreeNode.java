/*
 * ModelTreeNode base that sorts its subtree recursively. Children of the same class are ordered by
 * sort key, and for two children of different classes the first one's isGroupFirst decides which
 * comes first. sortChildren sorts this node's children and then recurses into each child, so every
 * descendant must be a SortableTreeNode.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.tree.ModelTreeNode;

import java.util.Comparator;

import javax.swing.tree.DefaultTreeModel;

public abstract class SortableTreeNode extends ModelTreeNode {

  private static final Comparator<SortableTreeNode> ORDER = (o1, o2) -> {
    if (o1.getClass() == o2.getClass()) {
      return o1.getSortKey().compareTo(o2.getSortKey());
    } else if (o1.isGroupFirst()) {
      return -1;
    }
    return 1;
  };

  public SortableTreeNode(DefaultTreeModel model, boolean sort) {
    super(model, sort);
  }

  protected boolean isGroupFirst() {
    return false;
  }

  /**
   * Does nothing on a node whose children list was never created, which also ends the recursion at
   * leaves.
   */
  public void sortChildren() {
    if (children != null) {
      children.sort((o1, o2) -> {
        return ORDER.compare((SortableTreeNode) o1, ((SortableTreeNode) o2));
      });
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        ((SortableTreeNode) getChildAt(i)).sortChildren();
      }
    }
  }
}
