/*
 * Base for probes that report entry and exit to a ConcurrencyProbe, passing their fixed id and
 * flags on entry. Any throwable from the tracker goes to ProbeHandler, so these calls never throw
 * into the instrumented code.
 */
package com.zendeno.agent.probe.instrument;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.controller.ConcurrencyProbe;

public abstract class AbstractProbe {
    private final int id;
    private final ConcurrencyProbe tracker;
    private final int flags;

    protected AbstractProbe(int id, ConcurrencyProbe tracker, int flags) {
        this.id = id;
        this.tracker = tracker;
        this.flags = flags;
    }

    protected final void __ejt_enter() {
        try {
            tracker.enterInterception(id, flags);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    protected final void __ejt_exit() {
        try {
            tracker.endCurrent();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }
}
