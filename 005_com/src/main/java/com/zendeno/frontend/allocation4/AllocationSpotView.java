package com.zendeno.frontend.allocation4;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.allocation.AllocationMessages;
import com.zendeno.frontend.calltree2.RootPathDisplay;

/**
 * Shows the call stack of the allocation spot, using allocation-specific dialog title and message.
 */
public class AllocationSpotView extends RootPathDisplay {

  public AllocationSpotView(FrontendContext context) {
    super(context);
  }

  @Override
  protected String getDialogTitle() {
    return AllocationMessages.getString("allocation.spot.title");
  }

  @Override
  protected String getDialogMessage() {
    return AllocationMessages.getString("allocation.spot.stacktrace.label");
  }
}
