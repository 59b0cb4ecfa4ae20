/*
 * Shows call trees with recursions collapsed, using a CollapsedRecursionsPanel as its panel. For
 * allocation views it builds a sampled allocation request and fetches or reuses the allocation
 * node. It then turns that node into a query for the source's selected method, by class and method
 * name, or returns null when no node is available.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.allocation.AllocSampledRequest;
import com.zendeno.core.allocation.AllocTreeQuery;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;

import java.util.List;

public class CollapsedRecursionsAnalysis extends CallTreeAnalysis
{

  public CollapsedRecursionsAnalysis(BaseView parent, HotspotBase source, ResultViewAction mode)
  {
    super(parent, source, mode);
    setTitle(CommonViewsMessages.getString("collapsed.recursions.view.title"));
  }

  /**
   * Reached through createTree during initialize; the profile model it reads comes from the source
   * set in the constructor.
   */
  protected CollapsedRecursionsPanel createPanel()
  {
    return new CollapsedRecursionsPanel((FrontendFrame) getFrame(), getProfileModel(), this);
  }

  @Override
  public boolean isGroupingEnabled()
  {
    return true;
  }

  /**
   * Null when buildAllocNode yields no allocation tree; the target's expandable flag is passed
   * through to the task.
   */
  @Override
  public AllocTreeQuery buildQuery(AllocationTreeView target, List methods)
  {
    MethodInfo method = getSource().getSelectedMethod();
    AllocSampledRequest request = buildAllocRequest(target);
    CallTreeNode node = buildAllocNode(target, request);
    if (node != null)
      return createAnalysisTask().createTree(request, methods, node, method.getClassName(), method.getMethodName(), target.isExpandable());
    else
      return null;
  }

  @Override
  protected AnalysisPanel createTree()
  {
    return createPanel();
  }
}
