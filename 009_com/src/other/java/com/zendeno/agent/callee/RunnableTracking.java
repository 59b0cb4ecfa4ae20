/*
 * Wraps a Runnable so that each run sits between the tracking base's enter and exit hooks, tied to
 * the probe id, tracking context and chain id given at construction.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.thread.TrackingContext;
import com.zendeno.agent.probe.wrapper.ProbeTrackingBase;

public class RunnableTracking extends ProbeTrackingBase implements Runnable {

    private final Runnable delegate;

    public RunnableTracking(Runnable delegate, int probeId, TrackingContext trackingContext,
                            int chainId) {
        super(probeId, trackingContext, chainId);
        this.delegate = delegate;
    }

    @Override
    public void run() {
        __ejt_enter();
        try {
            delegate.run();
        } finally {
            __ejt_exit();
        }
    }
}
