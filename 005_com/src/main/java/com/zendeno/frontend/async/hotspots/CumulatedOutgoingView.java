/*
 * Cumulated-outgoing view: it uses a CumulatedOutgoingPanel as its subview. Allocation requests
 * merge the allocation tree at the target method by method id alone and apply a filter built from
 * the analysis label and view state. Only top-level nodes expand by default.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.protocol.settings.allocation.AllocationRequest;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.AllocationsView;

import java.util.List;

public class CumulatedOutgoingView extends CollapseViewBase {
  public CumulatedOutgoingView(AbstractSection section, TreeNodeItem analysis, NodeAction backtraceSource) {
    super(section, analysis, backtraceSource);
    setTitle(CommonMessages.getString("cumulated.outgoing.view.title"));
  }

  protected CumulatedOutgoingPanel createOutgoingPanel() {
    return new CumulatedOutgoingPanel((FrontendContext)getOwner(), getCallTreeView(), this);
  }

  /**
   * Returns null when queryAllocations yields no root, such as a synchronous fetch with no result.
   */
  @Override
  public AllocationRequest buildRequest(AllocationsView allocations, List roots) {
    LimitedAllocTreeRequest request = createRequest(allocations);
    CallTreeNode2 rootNode = queryAllocations(allocations, request);
    if (rootNode != null) {
      // Unlike the recursions view, no line number is passed, so every call site of the method
      // merges into one tree.
      return createCallTreeBuilder().buildMergedWithFilter(request, roots, rootNode, getAnalysis().getTargetNode().getMethodId(), allocations.isLivenessMode(), createFilterSpec());
    }
    else {
      return null;
    }
  }

  @Override
  public boolean shouldExpand(CallTreeNode node) {
    // Only top-level nodes are expanded automatically; deeper nodes stay collapsed.
    return node.isTopLevel();
  }

  @Override
  protected BacktraceSubview createTree() {
    return createOutgoingPanel();
  }
}
