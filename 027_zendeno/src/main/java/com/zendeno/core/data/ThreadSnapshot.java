/*
 * Captures one thread's identity, lifetime, CPU time, state history and monitors as decoded from a
 * stream; writeTo always throws, so instances are only read. readFrom fills every field in a fixed
 * order. The two public constructors with arguments build placeholder snapshots with empty strings
 * and zero times. adjustTimes shifts the lifetime onto a new time base. Equality and hashing use
 * the thread id alone, which suits maps keyed by id such as the one HeapRef uses for thread names.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ThreadSnapshot implements Streamable, ThreadInfo {

    /**
     * Divisor applied to the state times read from the stream.
     */
    public final static long TICKS_PER_MS = 10000;

    private Long threadId;
    private String threadName;
    private String groupName;
    private String parentName;
    private String cachedName; // non-transmitted optimization

    private long threadStartTime;
    private long threadEndTime;
    private long threadCpuTime;
    /**
     * states and stateTimes run in parallel: entry i of each belongs to the same step. readFrom
     * always sizes both arrays to the same length.
     */
    private int[] states;
    private int[] stateTimes;

    private Long parentId;

    /**
     * readFrom appends to this list without clearing it, so a second read on one instance adds to
     * the monitors from the first.
     */
    private List<IdAndFlags> monitors = new ArrayList<IdAndFlags>();

    public ThreadSnapshot() {
    }
    
    public ThreadSnapshot(Long threadId, String threadName) {
        this(threadId, threadName, "", "", 0, 0, 0, new int[0], new int[0], 0L);
    }

    /**
     * Uses id 0, so every snapshot built this way equals every other one built this way.
     */
    public ThreadSnapshot(String threadName, String groupName) {
        this(_Long.valueOf(0), threadName, groupName, "", 0, 0, 0, new int[0], new int[0], 0L);
    }

    private ThreadSnapshot(Long threadId, String threadName, String groupName, 
                          String parentName, long threadStartTime, long threadEndTime, 
                          long threadCPUTime, int[] states, int[] stateTimes, long parentId) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.threadStartTime = threadStartTime;
        this.threadEndTime = threadEndTime;
        this.states = states;
        this.stateTimes = stateTimes;
        this.threadCpuTime = threadCPUTime;
        this.parentId = _Long.valueOf(parentId);
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getParentName() {
        return parentName;
    }

    public long getThreadStartTime() {
        return threadStartTime;
    }

    public long getThreadEndTime() {
        return threadEndTime;
    }

    public long getThreadCPUTime() {
        return threadCpuTime;
    }

    public int[] getStates() {
        return states;
    }

    public int[] getStateTimes() {
        return stateTimes;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Adjust the thread start and end times by subtracting a given amount.
     * Values smaller than zero are adjusted to zero. 
     */
    public void adjustTimes(long amount) {
        threadStartTime -= amount;
        if (threadStartTime < 0)
            threadStartTime = 0;
        threadEndTime -= amount;
        if (threadEndTime < 0)
            threadEndTime = 0;
    }

    public List<IdAndFlags> getMonitors() {
        return monitors;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThreadSnapshot))
            return false;
        return ((ThreadSnapshot) obj).threadId.equals(threadId);
    }

    public int hashCode() {
        return threadId.hashCode();
    }

    public void setThreadEndTime(long threadEndTime) {
        this.threadEndTime = threadEndTime;
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The field order must match the stream exactly: id, name, group, parent name, then start, end
     * and CPU times. Next comes a count followed by that many pairs of a state byte and a time
     * long, then the parent id, then a count of monitor entries. Each time uses integer division,
     * so 25000 becomes 2 and anything under 10000 becomes 0.
     */
    public void readFrom(DataReader in) throws IOException {
        threadId = _Long.valueOf(in.readId());
        threadName = in.readUTF();
        groupName = in.readUTF();
        parentName = in.readUTF();
        threadStartTime = in.readLong();
        threadEndTime = in.readLong();
        threadCpuTime = in.readLong();
        int length = in.readInt();
        states = new int[length];
        stateTimes = new int[length];
        for (int i = 0; i < length; i++) {
            states[i] = in.readByte();
            stateTimes[i] = (int) (in.readLong() / TICKS_PER_MS);
        }
        parentId = _Long.valueOf(in.readId());

        length = in.readInt();
        for (int i = 0; i < length; i++) {
            IdAndFlags idAndFlags = new IdAndFlags();
            idAndFlags.readFrom(in);
            monitors.add(idAndFlags);
        }
    }

    /**
     * Caches "name [group]" on first use. With a null group, only the bare name is returned and
     * nothing is cached. The cache is not refreshed if readFrom runs later.
     */
    public String toString() {
        if (cachedName == null) {
            if (groupName == null)
                return threadName;
            cachedName = new StringBuffer().append(threadName).append(" [").append(groupName).append("]").toString();
        }
        return cachedName;
    }

}
