/*
 * Wraps a Runnable so the probe's async state is set from the captured context before the task
 * runs and cleared by exitAll afterwards, on whichever thread executes it.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.delegate.NettyHttpProbe;

public class NettyRunnableTracking implements Runnable {

    private final Runnable task;
    private final NettyHttpProbe tracker;
    private final Object context;

    public NettyRunnableTracking(Runnable task, NettyHttpProbe tracker, Object context) {
        this.task = task;
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        __ejt_enter();
        // The finally block makes exitAll run even when the task throws.
        try {
            task.run();
        }
        finally {
            __ejt_exit();
        }
    }

    private void __ejt_enter() {
        tracker.setAsyncState(context);
    }

    private void __ejt_exit() {
        tracker.exitAll();
    }

}
