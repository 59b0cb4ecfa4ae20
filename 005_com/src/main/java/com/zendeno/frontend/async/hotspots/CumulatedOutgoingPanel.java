/*
 * Options subview for cumulated outgoing calls: it shows how many top-level call sites were merged
 * and a description of that merge.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.tree.TreeMerger;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.calltree.tree.CallTreeView;

public class CumulatedOutgoingPanel extends CollapseOptionsPanel<TreeMerger.MergeResult> {
  public CumulatedOutgoingPanel(FrontendContext context, CallTreeView callTreeView, CumulatedOutgoingView basePanel) {
    super(context, callTreeView, basePanel);
  }

  @Override
  protected String getCountLabel(TreeMerger.MergeResult result) {
    // The merge result's node count is shown in bold in the label.
    return CommonMessages.getBoldArgumentsHtml("0.top.level.call.sites.were.merged", result.getNodeCount());
  }

  @Override
  protected String getDescription() {
    return CommonMessages.getHtml("cumulated.outgoing.description", "All top-level call sites of the selected method are merged into a single tree,<p>without considering recursion. If recursive calls are detected, a check box for</p><p>collapsing them is shown in the header.</p>");
  }
}
