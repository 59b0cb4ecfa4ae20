/*
 * Call tree analysis over a snapshot source that never takes dynamic updates. It can be exported
 * and adds a hot-spot calculation tab. Its source is always read as a SnapshotSource, and its node
 * views are SnapshotNodeViews owned by this analysis.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.allocation.AllocSampledRequest;
import com.zendeno.core.allocation.AllocTreeQuery;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.CalculateHotSpotsAction;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.toplevel.common.analysis.actions.SnapshotSource;

import java.util.List;

public class SnapshotView
  extends CallTreeAnalysis
{
  public SnapshotView(BaseView baseView, HotspotBase source, ResultViewAction resultAction)
  {
    super(baseView, source, resultAction);
    
    setTitle(CommonViewsMessages.getString("call.tree.snapshot.title"));
  }
  
  protected SnapshotNodeView isSnapshotDiff()
  {
    return new SnapshotNodeView((FrontendFrame)getFrame(), getHotSpotsSource(), this);
  }
  
  public SnapshotSource createFilter()
  {
    // The cast throws unless the source given at construction is a SnapshotSource.
    return (SnapshotSource)super.getSource();
  }
  
  @Override
  protected boolean allowsUpdates()
  {
    // Snapshots are fixed copies, so updates are refused.
    return false;
  }
  
  @Override
  public boolean supportsExport()
  {
    return true;
  }
  
  @Override
  public boolean isStatic()
  {
    return true;
  }
  
  @Override
  public void addTabs(List tabs)
  {
    super.addTabs(tabs);
    // Added after the inherited tabs, so it shows last.
    tabs.add(new CalculateHotSpotsAction());
  }
  
  @Override
  public AllocTreeQuery createResult(AllocationTreeView m, List settings)
  {
    AllocSampledRequest request = createSampledRequest(m);
    // The task runs only when the request resolves. Otherwise the result is null and nothing is
    // run.
    if (resolveRequest(m, request) != null) {
      return createAnalysisTask().run(request, settings, m.isExpandable());
    }
    return null;
  }
  
  @Override
  public HotspotBase getSource()
  {
    return createFilter();
  }
  
  @Override
  protected RemovedNodesBaseView createTree()
  {
    return isSnapshotDiff();
  }
}
