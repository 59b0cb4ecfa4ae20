package com.zendeno.agent.probe.structures;

/**
 * The time span of one probe event: its start time and its end time. An end time of 0 marks an
 * event that is still open.
 */
public abstract class EventData {
    private final long startTime;
    private long endTime;

    protected EventData(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Closes an open event.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
