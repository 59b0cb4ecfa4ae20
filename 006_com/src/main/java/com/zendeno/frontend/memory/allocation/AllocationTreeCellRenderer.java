package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.views.common.calltree2.CallTreeCellRenderer;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.heap.analysis.allocations.CumulatedAllocationView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.MonitorTrackView;

public class AllocationTreeCellRenderer extends CallTreeCellRenderer
{
  public AllocationTreeCellRenderer(AbstractAllocationView view)
  {
    super(view);
  }

  @Override
  protected String getPendingText()
  {
    return "Expecting allocation information";
  }

  @Override
  protected String getUnavailableText()
  {
    return "Further allocation information is unavailable because the profiled JVM has terminated";
  }

  /**
   * Children show in full for cumulated views, or for nodes that cannot be expanded any further.
   */
  @Override
  protected void configureNode(CallTreeNode treeNode)
  {
    AbstractCallTreeView view = getOwnerView();

    boolean cumulated = false;

    // A cumulated view decides directly; otherwise cumulation is read from a MonitorTrackView data
    // source.
    if (view instanceof CumulatedAllocationView)
      cumulated = ((CumulatedAllocationView) view).isCumulated();
    else
    {
      ViewBase ds = view.getDataSource();
      if ((ds instanceof MonitorTrackView) && ((MonitorTrackView) ds).isCumulate())
        cumulated = true;
    }

    boolean showAll = cumulated || !treeNode.isExpandable();

    if (treeNode instanceof AllocationTreeNode)
      ((AllocationTreeNode) treeNode).setShowAllChildren(showAll);
  }

}
