package com.zendeno.frontend.treeview;

import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A {@link com.zendeno.frontend.treeview.ObjectNode} displays an icon and value label in a
 * {@link com.zendeno.frontend.treeview.ObjectTree}.
 */
public abstract class ObjectNode extends DefaultMutableTreeNode {

  // nodes of the same class are ordered by label, otherwise folders come first
  private static final Comparator<ObjectNode> ORDER = (o1, o2) -> {
    // Same class sorts by label, and getLabel must not be null. With mixed classes a folder goes
    // first; the order is not symmetric when both nodes are folders.
    if (o1.getClass() == o2.getClass()) {
      return o1.getLabel().compareTo(o2.getLabel());
    } else if (o1.isFolder()) {
      return -1;
    }
    return 1;
  };

  public abstract String getLabel();

  public abstract Icon getIcon();

  public ObjectNode() {
  }

  public ObjectNode(Object userObject) {
    super(userObject);
  }

  /**
   * @return true if the label is rendered as styled text
   */
  public boolean isBold() {
    return false;
  }

  protected boolean isFolder() {
    return false;
  }

  /**
   * Sorts recursively, depth first. Every child must be an ObjectNode.
   */
  public void sortChildren() {
    if (children != null) {
      children.sort((o1, o2) -> {
        return ORDER.compare((ObjectNode) o1, ((ObjectNode) o2));
      });
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        ((ObjectNode) getChildAt(i)).sortChildren();
      }
    }
  }


}
