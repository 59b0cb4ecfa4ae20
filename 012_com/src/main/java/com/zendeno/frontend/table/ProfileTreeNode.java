package com.zendeno.frontend.table;

import com.zendeno.core.data.ClassHeapStats;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node wrapping a core node together with the table model it belongs to.
 */
public class ProfileTreeNode
    extends DefaultMutableTreeNode {
  /**
   * Model of the level this node sits on; TreeTableModel reads row values from it using the node's
   * index under its parent.
   */
  private SortableTableModel model;

  /**
   * Create a DefaultMutableTreeNode with no parent and no children, but which allows children, and
   * initializes it with the specified user object.
   *
   * @param userObject - an Object provided by the user that constitutes the node's data
   * @param model - the table model the node belongs to
   */
  public ProfileTreeNode(Object userObject, SortableTableModel model) {
    super(userObject);
    this.model = model;
  }

  /**
   * Return the core node associated with this node.
   *
   * @return the core node associated with this node
   */
  public ClassHeapStats getCoreNode() {
    // Fails with a cast error if the user object is not a ClassHeapStats.
    return (ClassHeapStats) getUserObject();
  }

  /**
   * Return the table model this node belongs to.
   *
   * @return the table model this node belongs to
   */
  public SortableTableModel getSourceModel() {
    return model;
  }
}
