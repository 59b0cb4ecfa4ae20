/*
 * Collapsed-recursions view: it uses a CollapsedRecursionsPanel as its subview and offers the
 * collapse option. For allocation requests it fetches or reuses the allocation tree and then
 * merges it at the analysis's target node, identified by method id and line number. No request is
 * built when no allocation tree is available.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.protocol.settings.allocation.AllocationRequest;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;

import java.util.List;

public class CollapsedRecursionsView extends AbstractCallTreeView {
  public CollapsedRecursionsView(AbstractSection section, TreeNodeItem analysis, NodeAction dataSource) {
    super(section, analysis, dataSource);
    setTitle(CommonMessages.getString("collapsed.recursions.view.title"));
  }

  protected CollapsedRecursionsPanel createRecursionsPanel() {
    return new CollapsedRecursionsPanel((FrontendContext)getOwner(), getCallTreeView(), this);
  }

  @Override
  public boolean hasCollapseOption() {
    return true;
  }

  /**
   * The target node is read first; createRequest sets the filter and sampling, and
   * queryAllocations returns the root, or null when the fetch gives nothing.
   */
  @Override
  public AllocationRequest buildRequest(AllocationsView allocations, List roots) {
    CallTreeNode2 selectedNode = getAnalysis().getTargetNode();
    LimitedAllocTreeRequest request = createRequest(allocations);
    CallTreeNode2 rootNode = queryAllocations(allocations, request);
    if (rootNode != null) {
      // Merges by both method id and line number of the target node, with the liveness mode taken
      // from the allocations view.
      return createCallTreeBuilder().buildMerged(request, roots, rootNode, selectedNode.getMethodId(), selectedNode.getLineNumber(), allocations.isLivenessMode());
    }
    else {
      return null;
    }
  }

  @Override
  protected BacktraceSubview createTree() {
    return createRecursionsPanel();
  }
}
