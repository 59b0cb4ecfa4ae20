/*
 * Exposes only the root's direct children of a sortable tree table as flat table rows, taking the
 * column count from the tree table's JTable. Each cell value comes from running the tree table's
 * row renderer on the child node and picking the column from the value array the renderer returns.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class TreeTableModel2 extends AbstractTableModel
{
  private AbstractSortableTreeTable view;

  public TreeTableModel2 (AbstractSortableTreeTable aView)
  {
    view = aView;
  }

  public JTable getTable ()
  {
    return getTreeView ().getTable ();
  }

  @Override
  public int getColumnCount ()
  {
    return getTable ().getColumnCount ();
  }

  @Override
  public int getRowCount ()
  {
    // Deeper levels do not become rows, and an empty root gives zero rows.
    return getRootNode ().getChildCount ();
  }

  private DefaultMutableTreeNode getRootNode ()
  {
    return (DefaultMutableTreeNode) getTreeView ().getModel ().getRoot ();
  }

  @Override
  public Object getValueAt (int aRowIndex, int aColumnIndex)
  {
    AbstractTreeTable view = getTreeView ();
    TreeTableRowRenderer renderer = view.getRenderer ();
    TreeNode child = getRootNode ().getChildAt (aRowIndex);
    // The renderer is set up for the child before getNodeValue is read, and the row index doubles
    // as the child index here.
    renderer.getTreeCellRendererComponent (view, child, false, false, false, aRowIndex, false);
    Object [] objs = (Object []) renderer.getNodeValue (child, view);
    return objs [aColumnIndex];
  }

  private AbstractTreeTable getTreeView ()
  {
    // The view's tree is cast to AbstractTreeTable.
    return (AbstractTreeTable) view.getTree ();
  }
}
