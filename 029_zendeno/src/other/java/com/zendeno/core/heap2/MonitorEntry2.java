/*
 * Abstract base for a monitor event recording its type, start time, class id and the waiting and
 * owning thread ids. getEndTime, getMonitorHexId, toString, equals and hashCode build on
 * getMonitorId, getDuration and isOpen, which this class does not define.
 */
package com.zendeno.core.heap2;

public abstract class MonitorEntry2 implements HeapObject2 {

    protected ChunkContext type;

    protected long time;
    protected long classId;
    protected long waitingThreadId;
    protected long owningThreadId;

    /**
     * Leaves all fields at their defaults, with a null type, so isBlocked stays false until the
     * fields are set.
     */
    public MonitorEntry2() {
    }

    public MonitorEntry2(ChunkContext type, long time, long classId, long waitingThreadId, long owningThreadId) {
        this.type = type;
        this.time = time;
        this.classId = classId;
        this.waitingThreadId = waitingThreadId;
        this.owningThreadId = owningThreadId;
    }

    @Override
    public ChunkContext getType() {
        return type;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getEndTime() {
        // An open entry has no end yet and reports Long.MAX_VALUE, so it sorts after every finite
        // end. A closed entry ends at time plus duration, so 100 plus 40 gives 140.
        return isOpen() ? Long.MAX_VALUE : (time + getDuration());
    }

    @Override
    public long getClassId() {
        return classId;
    }

    @Override
    public long getWaitingThreadId() {
        return waitingThreadId;
    }

    @Override
    public long getOwningThreadId() {
        return owningThreadId;
    }

    @Override
    public String getMonitorHexId() {
        // Formats the monitor id in lowercase hex without padding, so 255 gives "0xff".
        return "0x" + Long.toHexString(getMonitorId());
    }

    @Override
    public boolean isBlocked() {
        return type == ChunkContext.BLOCKED;
    }

    @Override
    public String toString() {
        return "MonitorEntry{" +
                "type=" + type +
                ", time=" + time +
                ", monitorId=" + getMonitorId() +
                ", classId=" + classId +
                ", waitingThreadId=" + waitingThreadId +
                ", owningThreadId=" + owningThreadId +
                '}';
    }

    /**
     * Compares the monitor id, owning and waiting thread ids, time and type, but not the class id.
     * hashCode uses the same fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MonitorEntry2 overview = (MonitorEntry2)o;
        if (getMonitorId() != overview.getMonitorId()) return false;
        if (owningThreadId != overview.owningThreadId) return false;
        if (time != overview.time) return false;
        if (waitingThreadId != overview.waitingThreadId) return false;
        if (type != overview.type) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + Long.hashCode(time);
        result = 31 * result + Long.hashCode(getMonitorId());
        result = 31 * result + Long.hashCode(waitingThreadId);
        result = 31 * result + Long.hashCode(owningThreadId);
        return result;
    }
}
