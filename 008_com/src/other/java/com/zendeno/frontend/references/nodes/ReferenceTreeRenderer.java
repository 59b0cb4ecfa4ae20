/*
 * Multi-column renderer for reference trees. It adds string-value nodes to the collected nodes and
 * shows them with the cutoff icon. It appends each object's shallow size and generation to the
 * column values, and draws column 2 through the filter table's value renderer.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.columns.ColumnModel;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.objecttree.view.ObjectNodeRenderer;
import com.zendeno.frontend.objecttree.view.ObjectNodeRenderer2;
import com.zendeno.frontend.views.filter.table.FilterTableRenderer;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class ReferenceTreeRenderer extends ObjectNodeRenderer2
{
  public ReferenceTreeRenderer(ColumnModel treeColumnModel, TreeCellRenderer cellRenderer)
  {
    super(treeColumnModel, cellRenderer);
  }

  protected void collectNodes(Object value, JTree tree, ArrayList<Object> nodes)
  {
    super.collectNodes(value, tree, nodes);
    
    // String-value nodes are collected here after the superclass's collection.
    if (value instanceof StringValueNode)
      nodes.add(value);
  }
  
  protected void addNodeValues(HeapItemDump object, ArrayList<Object> values)
  {
    super.addNodeValues(object, values);
    // Shallow size and generation are added after the superclass's values, so their column
    // positions depend on how many values the superclass adds.
    values.add(object.getShallowSize());
    values.add(object.getGeneration());
  }
  
  protected Icon getIcon(Object value)
  {
    if (value instanceof StringValueNode)
      return ObjectNodeRenderer.CUTOFF_ICON;
    else
      return super.getIcon(value);
  }
  
  protected Object getColumnValue(JTree tree, Object node, int col, Object value)
  {
    // Column 2 must have a FilterTableRenderer as its cell renderer, and its value must be a Long,
    // or the casts fail.
    if (col == 2)
    {
      FilterTableRenderer.FilterValueRenderer renderer = ((FilterTableRenderer) getColumn(2).getCellRenderer()).getValueRenderer();
      configureRenderer(renderer, tree, node, (Long) value);
      return renderer;
    }
    else
      return super.getColumnValue(tree, node, col, value);
  }
}
