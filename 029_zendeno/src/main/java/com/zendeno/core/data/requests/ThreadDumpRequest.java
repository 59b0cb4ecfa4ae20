package com.zendeno.core.data.requests;

import com.zendeno.agent.io.ObjectReadable;

/**
 * Argument of THREAD_DUMP: whether lock owners are detected and whether the frames are trimmed.
 */
public class ThreadDumpRequest implements ObjectReadable {
    private final boolean detectLocks;
    private final boolean trim;

    public ThreadDumpRequest(boolean detectLocks, boolean trim) {
        this.detectLocks = detectLocks;
        this.trim = trim;
    }
}
