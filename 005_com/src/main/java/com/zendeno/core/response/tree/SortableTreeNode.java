/*
 * Base node for the class trees: subclasses supply a label, the style defaults to INSTANCE, and
 * children can be sorted by label.
 */
package com.zendeno.core.response.tree;

import com.zendeno.core.model.HeapObjectType;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SortableTreeNode extends DefaultMutableTreeNode {
  public SortableTreeNode(Object userObject) {
    super(userObject);
  }

  public abstract String getLabel();
  public HeapObjectType getStyle() {
    return HeapObjectType.INSTANCE;
  }

  public void sortChildren() {
    if (children != null) {
      // Every child must be a SortableTreeNode or the cast fails; a node without a children list
      // is left unchanged.
      children.sort(Comparator.comparing(s -> ((SortableTreeNode) s).getLabel()));
      for (int i = 0, count = getChildCount(); i < count; i++) {
        ((SortableTreeNode)getChildAt(i)).sortChildren();
      }
    }
  }
}
