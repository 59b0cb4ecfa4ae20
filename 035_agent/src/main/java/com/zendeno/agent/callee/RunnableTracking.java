/*
 * Wraps a Runnable so that each run is bracketed by the tracking base class's __ejt_enter and
 * __ejt_exit, with the exit in a finally block so it also runs when the target throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.remote.ConcurrencyProbe;
import com.zendeno.agent.probe.tracking.ProbeTrackingBase;

public class RunnableTracking extends ProbeTrackingBase implements Runnable {
  private final Runnable target;

  public RunnableTracking(Runnable target, int probeDescriptionIndex, ConcurrencyProbe trackingContext, int probeDescriptionFlags) {
    super(probeDescriptionIndex, trackingContext, probeDescriptionFlags);
    this.target = target;
  }

  public void run() {
    __ejt_enter();
    try {
      target.run();
    } finally {
      __ejt_exit();
    }
  }
}
