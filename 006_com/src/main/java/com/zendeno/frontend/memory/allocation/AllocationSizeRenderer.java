/*
 * Tree-table metric renderer for the allocation hot spots view. Each node's displayed text comes
 * from that view's getDisplayText and its numeric value from the view's getPreviousSize, not from
 * the node data itself.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.calltree2.MetricTreeTableRenderer;

import javax.swing.tree.TreeCellRenderer;

public class AllocationSizeRenderer extends MetricTreeTableRenderer
{
  private AllocationHotSpotsView dataSource;

  public AllocationSizeRenderer(AllocationHotSpotsView view, AbstractTreeTable treeTable, TreeCellRenderer cellRenderer)
  {
    super(view, treeTable, cellRenderer);
    dataSource = view;
  }

  @Override
  protected String getTextValue(CallNodeData2 node)
  {
    return dataSource.getDisplayText(node);
  }

  @Override
  protected long getLongValue(CallNodeData2 node)
  {
    // The value used for the metric is whatever getPreviousSize returns for this node.
    return dataSource.getPreviousSize(node);
  }

}
