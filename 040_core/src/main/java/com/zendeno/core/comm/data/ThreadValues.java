package com.zendeno.core.comm.data;

/**
 * Per-thread values of a call tree search: for each thread, the value of the node that was
 * searched for in that thread's own tree.
 */
public class ThreadValues {

    private ThreadValues() {
    }

    public static class Entry {
        private final long threadId;
        private final long value;

        public Entry(long threadId, long value) {
            this.threadId = threadId;
            this.value = value;
        }

        public long getThreadId() {
            return threadId;
        }

        public long getValue() {
            return value;
        }
    }
}
