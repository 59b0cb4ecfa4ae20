/*
 * Wraps a Runnable so the tracker enters the captured context before the task runs and exits it
 * afterwards, even when run throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.tracking.ContextTracker;

public class NettyRunnableTracking implements Runnable {
    private final Runnable runnable;
    private final ContextTracker tracker;
    /**
     * Captured once when the task is wrapped, so every run of this wrapper enters the same
     * context.
     */
    private final Object trackedContext;

    public NettyRunnableTracking(Runnable runnable, ContextTracker tracker, Object trackedContext) {
        this.runnable = runnable;
        this.tracker = tracker;
        this.trackedContext = trackedContext;
    }

    @Override
    public void run() {
        __ejt_enter();
        try {
            this.runnable.run();
        } finally {
            // Exit is in finally so that a throwing task cannot leave the tracker inside the
            // context.
            __ejt_exit();
        }
    }

    private void __ejt_enter() {
        this.tracker.enter(this.trackedContext);
    }

    private void __ejt_exit() {
        this.tracker.exit();
    }
}
