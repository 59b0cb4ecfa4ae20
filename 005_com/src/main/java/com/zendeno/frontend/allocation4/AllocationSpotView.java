/*
 * Call-stack display for an allocation spot that reuses RootPathDisplay and only supplies the
 * localized title and message text for its dialog.
 */
package com.zendeno.frontend.allocation4;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.calltree2.RootPathDisplay;

public class AllocationSpotView extends RootPathDisplay {

  public AllocationSpotView(FrontendContext context) {
    super(context);
  }

  @Override
  protected String getDialogTitle() {
    return Messages2.getMessage("allocation.spot.title");
  }

  @Override
  protected String getDialogMessage() {
    return Messages2.getMessage("allocation.spot.stacktrace.label");
  }
}
