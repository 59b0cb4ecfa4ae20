/*
 * Calls model whose label and key switch between calls and events based on a constructor flag.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.views.panels.tracking.CallsModelBase;

public class CallsOrEventsModel
        extends CallsModelBase
{
  private boolean calls;

  public CallsOrEventsModel(boolean calls)
  {
    this.calls = calls;
    // An override of isDefaultEnabled runs before subclass fields are set. Returning false skips
    // initialize().
    if (isDefaultEnabled()) {
      initialize();
    }
  }

  protected boolean isDefaultEnabled() {
    return true;
  }

  @Override
  protected String getLabel() {
    return this.calls ? "Calls" : "Events";
  }

  @Override
  protected String getKey() {
    return this.calls ? "calls" : "events";
  }
}
