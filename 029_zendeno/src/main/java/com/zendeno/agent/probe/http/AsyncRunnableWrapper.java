package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.AsyncSite;

/**
 * Runs a task handed to another thread with the asynchronous call site it was created under, so
 * a request it sends there is recorded against that site.
 */
class AsyncRunnableWrapper implements Runnable {
    private final AsyncSite asyncSite;
    private final Runnable runnable;

    AsyncRunnableWrapper(AsyncSite asyncSite, Runnable runnable) {
        this.asyncSite = asyncSite;
        this.runnable = runnable;
    }

    public void run() {
        ProbeState state = HttpRequestProbe.getThreadState();
        AsyncSite previous = state.asyncSite;
        state.asyncSite = asyncSite;
        try {
            runnable.run();
        } finally {
            state.asyncSite = previous;
        }
    }
}
