/*
 * Describes one thread: its names, start, end and CPU times, per-slice states and samples, a root
 * id and a list of frames. read fills all of these from a DataReader stream. Equality and hashing
 * rest on the thread id alone, and the display text is built once and then cached.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ThreadRecord implements Streamable, ThreadInfo {
    /**
     * Divisor applied to each per-slice sample read from the stream, so a read value of 25000 is
     * stored as 2.
     */
    public static final long TIME_UNIT = 10000L;

    private Long threadId;
    private String threadName;
    private String groupName;
    private String parentName;
    private String displayName;

    private long threadStartTime;
    private long threadEndTime;
    private long threadCPUTime;
    /**
     * states and samples are parallel arrays with one entry per slice, and read gives both the
     * same length.
     */
    private int[] states;
    private int[] samples;

    private Long rootId;
    /**
     * read appends to this list and never clears it.
     */
    private List<IdFlags> frames = new ArrayList<IdFlags>();

    public ThreadRecord() {
    }

    public ThreadRecord(Long threadId, String threadName) {
        this(threadId, threadName, "", "", 0, 0, 0, new int[0], new int[0], 0);
    }

    /**
     * This form gets thread id 0, while the id-and-name form leaves group and parent empty.
     */
    public ThreadRecord(String threadName, String groupName) {
        this(_Long.valueOf(0), threadName, groupName, "", 0, 0, 0, new int[0], new int[0], 0);
    }

    private ThreadRecord(Long threadId, String threadName, String groupName, String parentName, long threadStartTime, long threadEndTime, long threadCPUTime, int[] states, int[] samples, long rootId) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.threadStartTime = threadStartTime;
        this.threadEndTime = threadEndTime;
        this.states = states;
        this.samples = samples;
        this.threadCPUTime = threadCPUTime;
        this.rootId = _Long.valueOf(rootId);
    }

    public Long getThreadId() {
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
        return threadCPUTime;
    }

    public int[] getStates() {
        return states;
    }

    public int[] getSamples() {
        return samples;
    }

    public Long getRootId() {
        return rootId;
    }

    // shifts both times back by delta, clamping at zero
    public void shiftTimes(long delta) {
        // With start 500, end 2000 and delta 800, start becomes 0 and end becomes 1200.
        threadStartTime -= delta;
        if (threadStartTime < 0)
            threadStartTime = 0;
        threadEndTime -= delta;
        if (threadEndTime < 0)
            threadEndTime = 0;
    }
        
    public List<IdFlags> getFrames() {
        return frames;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ThreadRecord))
            return false;
        // Only thread ids are compared, so records with different names but the same id are equal;
        // hashCode uses the same id.
        return ((ThreadRecord) o).getThreadId().equals(threadId);
    }

    public int hashCode() {
        return threadId.hashCode();
    }

    public void setThreadEndTime(long endTime) {
        this.threadEndTime = endTime;
    }

    public void write(DataWriter w) throws IOException {
        // Any call throws UnsupportedOperationException, so records come only from read or the
        // constructors.
        throw new UnsupportedOperationException();
    }

    public void read(DataReader dis) throws IOException {
        threadId = _Long.valueOf(dis.readId());
        threadName = dis.readUTF();
        groupName = dis.readUTF();
        parentName = dis.readUTF();

        threadStartTime = dis.readLong();
        threadEndTime = dis.readLong();
        threadCPUTime = dis.readLong();

        // Each slice is stored in the stream as a one-byte state followed by a long sample.
        int numSlices = dis.readInt();
        states = new int[numSlices];
        samples = new int[numSlices];
        for (int i = 0; i < states.length; i++) {
            states[i] = dis.readByte();
            // Integer division drops the remainder, e.g. 19999 becomes 1.
            samples[i] = (int) (dis.readLong() / TIME_UNIT);
        }
        rootId = _Long.valueOf(dis.readId());
        int nframes = dis.readInt();
        for (int i = 0; i < nframes; i++) {
            // Each frame parses its own fields from the stream through IdFlags.read.
            IdFlags fr = new IdFlags();
            fr.read(dis);
            frames.add(fr);
        }
    }

    public String toString() {
        // A null group returns the bare name without caching it; otherwise main in group system
        // gives "main [system]", which is kept for later calls.
        if (displayName == null) {
            if (groupName == null)
                return threadName;
            displayName = new StringBuffer().append(threadName).append(" [").append(groupName).append("]").
                           toString();
        }
        return displayName;
    }
}
