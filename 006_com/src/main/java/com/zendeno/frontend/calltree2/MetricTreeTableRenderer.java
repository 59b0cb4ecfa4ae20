/*
 * Supplies the per-row cell values of the call tree table on top of the warning tree table.
 * collectChildren resolves each node and appends, in the column order NodeComparator also uses,
 * the name, the value scaled by the model divisor, an average only when the view has a duration
 * column, the call count and a text value. Subclasses provide the text and bar values through
 * getTextValue and getLongValue, which give an empty string and zero here.
 */
package com.zendeno.frontend.calltree2;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.tree.AbstractWarningTreeTable;
import com.zendeno.frontend.i.a.table.BarData;

public class MetricTreeTableRenderer extends AbstractWarningTreeTable
{
  private AbstractCallTreeView view;

/**
 * Constructor
 */

public MetricTreeTableRenderer(AbstractCallTreeView callTreeView, AbstractTreeTable treeTable, TreeCellRenderer renderer)
  {
  super(treeTable, renderer);
  view = callTreeView;
  }

public AbstractCallTreeView getView()
  {
  return view;
  }

public NumberFormatter2 getColumnRenderer()
  {
  // Only with a duration column is column 3's renderer taken and cast to NumberFormatter2; without
  // one the result is null.
  if (view.hasDurationColumn())
    return (NumberFormatter2) (getTable().getColumnModel().getColumn(3).getCellRenderer());
  else
    return null;
  }

@Override
protected void collectChildren(Object obj, JTree jt1, ArrayList temp)
  {
  CallTreeNode node = (CallTreeNode) obj;

  // Resolves the node before its text and values are read.
  node.ensureResolved();

  temp.add( node.getShortText());
  // Integer division by the model's divisor; e.g. a value of 12500 with divisor 1000 shows as 12.
  temp.add(Long.valueOf(node.getCallNode().getValue() / ((CallTree) jt1.getModel()).getDivisor()));

  if( view.hasDurationColumn())
    temp.add( getAverageValue( node));

  temp.add( getCountValue( node));
  temp.add( getTextValue( node.getCallNode()));
  }

protected Object getAverageValue(CallTreeNode node)
  {
  // A zero count would divide by zero, so the raw value is returned; e.g. value 900 with 3 calls
  // gives 300, with 0 calls gives 900.
  int count = node.getCallNode().getCount();
  long value = node.getCallNode().getValue();
  
  if (count == 0)
    return value;
  else
    return value / count;
  }
    
protected Object getCountValue(CallTreeNode node)
  {
  return node.getCallNode().getCount();
  }
  
protected String getTextValue(CallNodeData2 nodeData)
  {
  return "";
  }

protected long getLongValue(CallNodeData2 nodeData)
  {
  return 0;
  }

@Override
protected void applyLongValue(BarData cellValue, JTree jt1, Object obj, long l)
  {
  super.applyLongValue( cellValue, jt1, obj, l);
  // Replaces the bar value set by the superclass with getLongValue scaled by the model divisor and
  // narrowed to int.
  cellValue.setValue( (int) (getLongValue(((CallTreeNode) obj).getCallNode()) / ((CallTree) jt1.getModel()).getDivisor()));
  }
}
