/*
 * Panel for the cumulated-outgoing result; it reports the number of merged top-level call sites in
 * bold and offers a default description of the merge.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.CumulatedOutgoing;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;

public class CumulatedOutgoingPanel extends CollapseRecursionPanel<CumulatedOutgoing.Result>
{

  public CumulatedOutgoingPanel(FrontendFrame mainFrame, ProfileModel model, CumulatedOutgoingAnalysis summaryViewBase)
  {
    super(mainFrame, model, summaryViewBase);
  }

  @Override
  protected String createDescription(CumulatedOutgoing.Result result)
  {
    return CommonViewsMessages.getBoldArgumentsHtml("0.top.level.call.sites.were.merged", result.getCount());
  }

  @Override
  protected String getDescriptionText()
  {
    return CommonViewsMessages.getHtml("cumulated.outgoing.description",
        "All top-level call sites of the selected method are merged into a single tree,<p>"
        + "without considering recursion. If recursive calls are detected, "
        + "a checkbox for</p><p>collapsing them is shown in the header.</p>");
  }
}
