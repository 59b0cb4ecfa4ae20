package com.zendeno.agent.probe.remote;

/**
 * Wraps a task submitted to an executor so that running it is tracked under a call site.
 */
public interface TaskWrapper {
    /**
     * The task to submit in place of the given one.
     */
    Object wrap(Object task, int callSiteId);
}
