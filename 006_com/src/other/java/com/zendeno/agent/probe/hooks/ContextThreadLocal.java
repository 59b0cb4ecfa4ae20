/*
 * Gives each thread its own RecordingState, created on that thread's first get().
 */
package com.zendeno.agent.probe.hooks;

class ContextThreadLocal extends ThreadLocal {
    final JdbcProbe owner;

    ContextThreadLocal(JdbcProbe owner) {
        this.owner = owner;
    }

    @Override
    protected Object initialValue() {
        return new RecordingState();
    }
}
