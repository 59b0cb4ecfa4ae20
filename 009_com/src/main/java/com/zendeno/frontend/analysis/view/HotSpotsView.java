/*
 * Shows the hot-spots form of a call tree analysis. A hot-spot result is computed from the
 * calculation, using the current HotSpotView's options, the context's settings entries and the
 * current sort. Both the tree root and the table rows come from that computation. When the source
 * is sorted and payload mode is on, filtering goes through the payload hot-spot filter instead of
 * the inherited one.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.analysis.filter.NodeFilter;
import com.zendeno.core.allocation.AllocTreeQuery;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.HotSpotCalculation;
import com.zendeno.frontend.toplevel.common.analysis.actions.HotSpotResult;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.toplevel.common.calltree.NodeTableModel;

import java.util.List;

public class HotSpotsView
  extends CallTreeAnalysis
{
  public HotSpotsView(BaseView baseView, HotspotBase source, ResultViewAction resultAction)
  {
    super(baseView, source, resultAction);
    
    setTitle(FrontendMessages.getMessage("top.level.view.type.hot.spots"));
  }
  
  @Override
  public AllocTreeQuery createResult(AllocationTreeView p0, List p1)
  {
    return null;
  }
  
  protected HotSpotView isSnapshotDiff()
  {
    return new HotSpotView((FrontendFrame)getFrame(), getHotSpotsSource(), this);
  }
  
  @Override
  protected CallTreeNode applyFilter(CallTreeNode root)
  {
    // Both conditions must hold. Otherwise the superclass filter is applied unchanged.
    if ((getSource().isSorted()) && (isPayloadMode())) {
      // Passes this view as the NodeFilter, so this class must itself be a NodeFilter.
      return filterForHotSpots(root, this);
    }
    return super.applyFilter(root);
  }
  
  public static CallTreeNode filterForHotSpots(CallTreeNode callTreeNode, final NodeFilter filter)
  {
    return AsyncHotSpotsView.filterUsedPayloads(callTreeNode, filter);
  }
  
  @Override
  protected String getTitleText()
  {
    // The cast throws if the current view is not a HotSpotView. With no current view the title is
    // empty.
    HotSpotView v = (HotSpotView)getCurrentView();
    if (v != null) {
      return v.getInputText();
    }
    return "";
  }
  
  @Override
  public boolean isHotSpots()
  {
    return true;
  }
  
  @Override
  protected boolean isCollapsible()
  {
    return true;
  }
  
  protected CallTreeNode buildResult(HotSpotCalculation calculation)
  {
    // The root comes from a fresh hot-spot computation via createFilter. The calculation argument
    // itself is not read here.
    return createFilter().getRoot();
  }
  
  @Override
  protected void populate(CallTreeModel model, NodeTableModel nodes)
  {
    // Needs a current HotSpotView: a null view or one of another type throws before the rows are
    // computed.
    populate(model, nodes, ((HotSpotView)getCurrentView()).getOptions(), createFilter().getRows());
  }
  
  private HotSpotResult createFilter()
  {
    // Calls computeHotSpots each time this runs, so populate and buildResult each do their own
    // computation.
    return ((HotSpotCalculation)getCalculation()).computeHotSpots(((HotSpotView)getCurrentView()).getOptions(), getContext().getSettings().getEntries(), getSortHolder().getSort());
  }
  
  @Override
  public boolean supportsSearch()
  {
    return true;
  }
  
  @Override
  protected CallTreeNode convertResult(AnalysisResult data)
  {
    // Any AnalysisResult that is not a HotSpotCalculation throws ClassCastException here.
    return buildResult((HotSpotCalculation)data);
  }
  
  @Override
  protected RemovedNodesBaseView createTree()
  {
    return isSnapshotDiff();
  }
}
