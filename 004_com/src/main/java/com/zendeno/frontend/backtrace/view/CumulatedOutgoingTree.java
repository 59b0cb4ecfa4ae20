/*
 * Header panel for the cumulated outgoing analysis: each entry is described by how many top-level
 * call sites were merged, followed by a fixed description text.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.merge.MergedCallSite;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.calltree2.CallTreeContext;

public class CumulatedOutgoingTree extends TreePanel<MergedCallSite> {
  public CumulatedOutgoingTree(MainWindow context, CallTreeContext callTreeSettings, CumulatedOutgoingView callTreeView) {
    super(context, callTreeSettings, callTreeView);
  }

  @Override
  protected String describeEntry(MergedCallSite node) {
    return FrontendMessages.getBoldArgumentsHtml("0.top.level.call.sites.were.merged", node.getMergedCount());
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getHtml("cumulated.outgoing.description",
            "All top-level call sites of the selected method are merged into a single tree,<p>without considering recursion. If recursive calls are detected, a check box for</p><p>collapsing them is shown in the header.</p>");
  }
}
