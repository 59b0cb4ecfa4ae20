/*
 * Merges all top-level call sites of the selected method into one tree, shown in a
 * CumulatedOutgoingPanel. Its allocation query builds the request and node the same way as
 * CollapsedRecursionsAnalysis. It then asks for a merged tree keyed only by the method's class
 * name plus a selection filter, and returns null when there is no allocation node.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.allocation.AllocSampledRequest;
import com.zendeno.core.allocation.AllocTreeQuery;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.views.cpu.tree.CallTreeNode;

import java.util.List;

public class CumulatedOutgoingAnalysis extends SummaryViewBase
{

  public CumulatedOutgoingAnalysis(BaseView parent, HotspotBase source, ResultViewAction mode)
  {
    super(parent, source, mode);
    setTitle(CommonViewsMessages.getString("cumulated.outgoing.view.title"));
  }

  /**
   * Reached through createTree during initialize, after the constructor has set the source that
   * getProfileModel reads.
   */
  protected CumulatedOutgoingPanel createPanel()
  {
    return new CumulatedOutgoingPanel((FrontendFrame) getFrame(), getProfileModel(), this);
  }

  @Override
  public AllocTreeQuery buildQuery(AllocationTreeView target, List methods)
  {
    AllocSampledRequest request = buildAllocRequest(target);
    com.zendeno.core.heap.CallTreeNode allocations = buildAllocNode(target, request);
    if (allocations != null)
      return createAnalysisTask().createMergedTree(request, methods, allocations, getSource().getSelectedMethod().getClassName(), target.isExpandable(), createSelectionFilter());
    else
      return null;
  }
  
  @Override
  public boolean acceptNode(CallTreeNode child)
  {
    return child.isEmptyLeaf();
  }

  @Override
  protected AnalysisPanel createTree()
  {
    return createPanel();
  }
}
