package com.zendeno.integrations.netbeans.bridge;

import com.zendeno.integrations.netbeans.tasks.SessionTask;

/**
 * The IDE side that {@link ProfilerBridge#createBridge} reports to: errors, activation of the IDE
 * window and the profiling sessions started from the IDE.
 */
public interface ProfilerConnection {
    void reportError(String message, Throwable e);

    void activate();

    SessionTask findSession(String sessionId);
}
