/*
 * Wraps RunState so API callers can pick a thread status filter. Each constant maps to the
 * same-named RunState, whose strings getName and toString return.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.messages.RunState;

/**
 * Thread status values.
 */
public enum ThreadStatus {

    ALL(RunState.ALL),
    RUNNING(RunState.RUNNING),
    SLEEPING(RunState.SLEEPING),
    BLOCKING(RunState.BLOCKING),
    NET_IO(RunState.NET_IO);

    private final RunState base;

    private ThreadStatus(RunState base) {
        this.base = base;
    }

    public String getName() {
        return base.getName();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
