/*
 * Abstract base for monitor events shown as profile events. It stores the kind, time, class id and
 * the waiting and owning thread ids, and maps them onto the generic ProfileEvent getters, so
 * getWeight yields the class id, getMaxValue the waiting thread and getTotal the owning thread.
 * Subclasses supply the monitor id, release flag and duration on which the end time, label,
 * equality and hash are built.
 */
package com.zendeno.core.model;

public abstract class MonitorEntry
implements ProfileEvent {
    protected EventKind type;
    protected long time;
    protected long classId;
    protected long waitingThreadId;
    protected long owningThreadId;

    public MonitorEntry() {
    }

    public MonitorEntry(EventKind type, long time, long classId, long waitingThreadId, long owningThreadId) {
        this.type = type;
        this.time = time;
        this.classId = classId;
        this.waitingThreadId = waitingThreadId;
        this.owningThreadId = owningThreadId;
    }

    @Override
    public EventKind getState() {
        return this.type;
    }

    @Override
    public long getId() {
        return this.time;
    }

    /**
     * A released entry reports an open end of Long.MAX_VALUE. Otherwise the end is the time plus
     * the duration, so a time of 500 with a duration of 20 gives 520.
     */
    @Override
    public long getEndTime() {
        return this.isReleased() ? Long.MAX_VALUE : this.time + this.getDuration();
    }

    @Override
    public long getWeight() {
        return this.classId;
    }

    @Override
    public long getMaxValue() {
        return this.waitingThreadId;
    }

    @Override
    public long getTotal() {
        return this.owningThreadId;
    }

    /**
     * Shows the monitor id in hex, so an id of 255 gives "0xff".
     */
    @Override
    public String getLabel() {
        return "0x" + Long.toHexString(this.getMonitorId());
    }

    /**
     * Only BLOCKED entries count as roots.
     */
    @Override
    public boolean isRoot() {
        return this.type == EventKind.BLOCKED;
    }

    @Override
    public String toString() {
        return "MonitorEntry{type=" + this.type + ", time=" + this.time + ", monitorId=" + this.getMonitorId() + ", classId=" + this.classId + ", waitingThreadId=" + this.waitingThreadId + ", owningThreadId=" + this.owningThreadId + '}';
    }

    /**
     * Requires the exact same class, then compares monitor id, owning thread, time, waiting thread
     * and kind. classId takes no part, so entries that differ only in class are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        MonitorEntry that = (MonitorEntry)o;
        if (this.getMonitorId() != that.getMonitorId()) {
            return false;
        }
        if (this.owningThreadId != that.owningThreadId) {
            return false;
        }
        if (this.time != that.time) {
            return false;
        }
        if (this.waitingThreadId != that.waitingThreadId) {
            return false;
        }
        if (this.type != that.type) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same fields as equals using the usual 31-multiplier scheme. Each long is folded
     * by XOR-ing its upper half into its lower half before it is truncated to int.
     */
    @Override
    public int hashCode() {
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + (int)(this.time ^ this.time >>> 32);
        long monitorId = this.getMonitorId();
        result = 31 * result + (int)(monitorId ^ monitorId >>> 32);
        result = 31 * result + (int)(this.waitingThreadId ^ this.waitingThreadId >>> 32);
        result = 31 * result + (int)(this.owningThreadId ^ this.owningThreadId >>> 32);
        return result;
    }
}
