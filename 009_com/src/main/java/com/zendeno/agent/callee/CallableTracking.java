/*
 * Wraps a Callable so that each call runs between the tracking base's enter and exit hooks and
 * returns the delegate's result.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.remote.ConcurrencyProbe;
import com.zendeno.agent.probe.tracking.ProbeTrackingBase;

import java.util.concurrent.Callable;

public class CallableTracking extends ProbeTrackingBase implements Callable {

    private final Callable delegate;

    public CallableTracking(Callable delegate, int probeId, ConcurrencyProbe trackingContext,
                            int chainId) {
        super(probeId, trackingContext, chainId);
        this.delegate = delegate;
    }

    @Override
    public Object call() throws Exception {
        __ejt_enter();
        try {
            return delegate.call();
        } finally {
            __ejt_exit();
        }
    }

}
