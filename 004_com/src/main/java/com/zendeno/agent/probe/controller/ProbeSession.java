/*
 * Exposes a session's thread manager, its pending-resume and cancellation state, and a rethrow
 * hook.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.ProbeThreadManager;

public interface ProbeSession {

    ProbeThreadManager getThreadManager();
    boolean hasPendingResume();
    boolean isCancelled();
    void rethrow(Throwable throwable) throws Throwable;
}
