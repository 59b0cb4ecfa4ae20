package com.zendeno.integrations.idea.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profiling sessions of the plug-in by name, so that a request from the profiler finds the project it belongs to.
 */
class SessionRegistry
{
    private final Map<String, ProfilingSession> sessions = new ConcurrentHashMap<>();

    void register(ProfilingSession session) {
        sessions.put(session.getName(), session);
    }

    ProfilingSession getSession(String name) {
        return name == null ? null : sessions.get(name);
    }
}
