/*
 * Holds the per-state thread counts for one time bucket. The time comes from the constructor
 * because ThreadSampleSeries reads it from the stream before deciding whether to build an entry at
 * all; read then fills the five counts. Entries sort by their raw time value.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.ThreadState;

import java.io.IOException;

public class SampleEntry implements Message, Comparable {

    private int time;
    private int runnableCount;
    private int waitingCount;
    private int blockedCount;
    private int netioCount;
    private int totalCount;

    /**
     * time is stored as a signed int, and getTime widens it through ThreadSampleSeries.toUnsigned.
     */
    public SampleEntry(int time) {
        this.time = time;
    }

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        // Read order is runnable, waiting, blocked, net io, then total. The caller has already
        // consumed the time.
        runnableCount = in.readInt();
        waitingCount = in.readInt();
        blockedCount = in.readInt();
        netioCount = in.readInt();
        totalCount = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long getTime() {
        return ThreadSampleSeries.toUnsigned(time);
    }

    public int getRunnableCount() {
        return runnableCount;
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

    public int getNetioCount() {
        return netioCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Maps ALL to the total, RUNNING to runnable, SLEEPING to waiting, BLOCKING to blocked and
     * NET_IO to net io. Any other state throws IllegalArgumentException naming it.
     */
    public int countFor(ThreadState threadState) {
        switch (threadState) {
            case ALL:
                return totalCount;
            case RUNNING:
                return runnableCount;
            case SLEEPING:
                return waitingCount;
            case BLOCKING:
                return blockedCount;
            case NET_IO:
                return netioCount;
            default:
                throw new IllegalArgumentException(threadState.toString());
        }
    }

    /**
     * Subtracts the raw signed times, so order follows the stored int and not the widened value
     * from getTime.
     */
    public int compareTime(SampleEntry b) {
        return time - b.time;
    }

    @Override
    public String toString() {
        return "Entry{" + "time=" + time + ", runnableCount=" + runnableCount + ", waitingCount=" + waitingCount + ", blockedCount=" + blockedCount + ", netioCount=" + netioCount + ", totalCount=" + totalCount + '}';
    }

    @Override
    public int compareTo(Object o) {
        return compareTime((SampleEntry) o);
    }
}
