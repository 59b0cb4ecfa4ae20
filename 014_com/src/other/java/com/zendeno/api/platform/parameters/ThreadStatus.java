package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.ThreadStatus2;

/**
 * Public wrapper over ThreadStatus2, passed as threadFilter to the CPU and payload queries. ALL
 * applies no status filter. Name and text delegate to the wrapped status.
 */
public enum ThreadStatus {
    /**
     * Thread status: all.
     */
    ALL(ThreadStatus2.ALL),
    /**
     * Thread status: running.
     */
    RUNNING(ThreadStatus2.RUNNING),
    /**
     * Thread status: sleeping.
     */
    SLEEPING(ThreadStatus2.SLEEPING),
    /**
     * Thread status: blocked.
     */
    BLOCKING(ThreadStatus2.BLOCKING),
    /**
     * Thread status: net I/O.
     */
    NET_IO(ThreadStatus2.NET_IO);

    private ThreadStatus2 base;

    ThreadStatus(ThreadStatus2 base) {
        this.base = base;
    }

    /**
     * Returns the thread status name.
     */
    public String getName() {
        return base.getName();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
