package com.zendeno.api.platform.parameters;

import com.zendeno.core.config.parameters.ThreadStatusInfo;

/**
 * <p>A status filter for thread data.</p>
 *
 */
public enum ThreadStatus {

    /** all statuses */
    ALL(ThreadStatusInfo.ALL),

    /** threads that execute CPU code */
    RUNNING(ThreadStatusInfo.RUNNING),

    /** threads that are sleeping or waiting */
    SLEEPING(ThreadStatusInfo.SLEEPING),

    /** threads that are waiting for locks or conditions */
    BLOCKING(ThreadStatusInfo.BLOCKING),

    /** threads that are performing network I/O */
    NET_IO(ThreadStatusInfo.NET_IO);

    /**
     * The core status this filter wraps; the name and string form are taken from it.
     */
    private ThreadStatusInfo base;

    ThreadStatus(ThreadStatusInfo base) {
        this.base = base;
    }

    /**
     * Return the name of this thread status type.
     * @return the name
     */
    public String getName() {
        // Delegates to ThreadStatusInfo, so the name can differ from the enum constant.
        return this.base.getName();
    }

    /**
     * Return the English name, used for debugging purposes.
     * @return the English name
     */
    @Override
    public String toString() {
        return this.base.toString();
    }

}
