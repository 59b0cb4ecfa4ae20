package com.zendeno.agent.probe.tracking;

import com.zendeno.agent.probe.remote.ConcurrencyProbe;

/**
 * Base of the wrappers that the tracking probe puts around submitted tasks: running the task is
 * bracketed by __ejt_enter and __ejt_exit, which enter and leave the task's call site on the
 * running thread.
 */
public abstract class ProbeTrackingBase {
  private final int callSiteId;
  private final ConcurrencyProbe trackingProbe;
  private final int category;

  protected ProbeTrackingBase(int callSiteId, ConcurrencyProbe trackingProbe, int category) {
    this.callSiteId = callSiteId;
    this.trackingProbe = trackingProbe;
    this.category = category;
  }

  protected void __ejt_enter() {
    trackingProbe.enterInterceptedMethod(callSiteId, category);
  }

  protected void __ejt_exit() {
    trackingProbe.exitInterceptedTask();
  }
}
