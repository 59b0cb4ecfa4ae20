/*
 * Gives a probe hook its thread manager, an active check and an error handler that may throw.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.ProbeThreadManager;

public interface ProbeThreadAccess {
    ProbeThreadManager getThreadManager();

    boolean isActive();

    void handleError(Throwable throwable) throws Throwable;
}
