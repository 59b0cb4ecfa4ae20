/*
 * Cell renderer for allocation call trees. It supplies placeholder texts for a live and a
 * terminated JVM, and before each node is drawn it decides whether that node shows all its
 * children.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.BaseCallTreeRenderer;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.MonitorTrackView;

public class AllocationTreeCellRenderer extends BaseCallTreeRenderer
{
  public AllocationTreeCellRenderer(AbstractAllocationView view)
  {
    super(view);
  }

  @Override
  protected String getActiveText()
  {
    return "Expecting allocation information";
  }

  @Override
  protected String getInactiveText()
  {
    return "Further allocation information is unavailable because the profiled JVM has terminated";
  }

  @Override
  protected void prepare(CallTreeNode treeNode)
  {
    AbstractCallTreeView view = getOwner();

    boolean cumulated = false;

    // The heap-walker tree view reports cumulation itself; other views take it from their
    // allocation statistics, and null statistics leave it false.
    if (view instanceof com.zendeno.frontend.heapwalker.allocations.AllocationTreeView)
      cumulated = ((com.zendeno.frontend.heapwalker.allocations.AllocationTreeView) view).isCumulated();
    else
    {
      ViewBase ds = view instanceof AbstractAllocationView ? ((AbstractAllocationView) view).getAllocationStatistics() : null;
      if ((ds instanceof MonitorTrackView) && ((MonitorTrackView) ds).isCumulate())
        cumulated = true;
    }

    // For example, in a non-cumulated view a node with count 10 whose children sum to 7 leaves a
    // rest of 3, so the node is not expandable and shows all its children.
    boolean showAll = cumulated || !treeNode.isExpandable();

    // Only AllocationTreeNode keeps this flag; other node types are not affected.
    if (treeNode instanceof AllocationTreeNode)
      ((AllocationTreeNode) treeNode).setShowAllChildren(showAll);
  }

}
