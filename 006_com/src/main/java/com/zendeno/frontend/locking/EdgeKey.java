package com.zendeno.frontend.locking;

/**
 * Key of a thread-monitor edge in MonitorGraph's edge maps: the thread id and the monitor id, so an
 * edge is found again and reused when the graph is rebuilt.
 */
final class EdgeKey {
    private final Long threadId;
    private final Long monitorId;

    EdgeKey(Long threadId, Long monitorId) {
        this.threadId = threadId;
        this.monitorId = monitorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EdgeKey)) {
            return false;
        }
        EdgeKey other = (EdgeKey) o;
        return threadId.equals(other.threadId) && monitorId.equals(other.monitorId);
    }

    @Override
    public int hashCode() {
        return 31 * threadId.hashCode() + monitorId.hashCode();
    }
}
