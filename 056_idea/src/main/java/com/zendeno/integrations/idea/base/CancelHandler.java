package com.zendeno.integrations.idea.base;

/**
 * Ends the profiling session the profiler cancelled, if it is still running.
 */
class CancelHandler implements com.zendeno.integrations.protocol.CancelHandler
{
    private final SessionRegistry registry;

    CancelHandler(SessionRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void canceled(String id) {
        ProfilingSession session = registry.getSession(id);
        if (session != null && !session.isAvailable()) {
            session.execute();
        }
    }
}
