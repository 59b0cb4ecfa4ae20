/*
 * Statistics panel for call-tree nodes that never creates a value label and reports the inversion
 * flag chosen at construction.
 */
package com.zendeno.frontend.k.h.calltree;

import com.zendeno.frontend.callstack.view.CallTreeStatistics;

public class CallTreeFilter extends CallTreeStatistics {

  private boolean inverted;

  public CallTreeFilter(boolean showCalls, boolean inverted) {
    super(showCalls);
    this.inverted = inverted;
    // Runs after inverted is assigned, so setup sees the value passed in.
    setup();
  }

  @Override
  protected boolean createValueLabel() {
    return false;
  }

  @Override
  protected boolean isInverted() {
    return inverted;
  }
}
