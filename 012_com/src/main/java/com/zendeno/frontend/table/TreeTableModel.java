package com.zendeno.frontend.table;

import com.lordelix.ColumnTreeModel;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TreeTableModel<S extends SortableTableModel>
    extends DefaultTreeModel
    implements ColumnTreeModel {
  private S model;

  /**
   * Create a tree that allows children to initialize it with a model to serve as the source of
   * actual values.
   */
  public TreeTableModel(S model) {
    // Starts with an empty placeholder root until a real root is set.
    super(new DefaultMutableTreeNode());
    this.model = model;
  }

  /**
   * Resets the root for subsequent model changes.
   */
  public void resetRoot() {
    setRoot(new DefaultMutableTreeNode());
  }

  public S getSourceModel() {
    return model;
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public String getColumnName(int col) {
    return model.getColumnName(col);
  }

  public Class getColumnClass(int col) {
    // Column 0 reports ColumnTreeModel.class, marking it as the tree column and the only editable
    // one.
    if (col == 0) {
      return ColumnTreeModel.class;
    } else {
      return model.getColumnClass(col);
    }
  }

  public Object getValueAt(Object node, int col) {
    // The root and other plain nodes have no values.
    if (!(node instanceof ProfileTreeNode)) {
      return null;
    } else {
      ProfileTreeNode dmtn = (ProfileTreeNode) node;
      SortableTableModel source = dmtn.getSourceModel();
      Object value = model.getValue(dmtn, col, source);
      // first check if tree nodes returns a value for the column
      if (value == null) {
        // result null: go to row-based model of the source
        value = source.getValueAt(getRowIndex(dmtn), col);
      }
      return value;
    }
  }

  private int getRowIndex(final ProfileTreeNode dmtn) {
    // Requires a parent; a node without one fails here.
    return dmtn.getParent().getIndex(dmtn);
  }

  public boolean isCellEditable(Object node, int col) {
    return (getColumnClass(col) == ColumnTreeModel.class);
  }

  public void setValueAt(Object value, Object node, int col) {
  }

  /**
   * The root model is sorted here, so sortNodes skips it and sorts only package-level models, once
   * for each node that uses them.
   */
  public void sortByColumn(int col) {
    model.sortBy(col);
    sortNodes((DefaultMutableTreeNode) getRoot(), col);
  }

  /**
   * Recursively sort nodes as performed by local model.
   */
  private void sortNodes(DefaultMutableTreeNode root, int col) {
    int count = root.getChildCount();
    for (int i = 0; i < count; i++) {
      ProfileTreeNode child = (ProfileTreeNode) root.getChildAt(i);
      SortableTableModel source = child.getSourceModel();
      if (source != model) {
        source.sortBy(col);
      }
      sortNodes(child, col);
    }
  }
}
