/*
 * Holds one thread's id, names, start and end times, CPU time, parallel arrays of sampled states
 * and sample times, and stack frames. Values come from readFrom on the profiler stream or from the
 * two short constructors that make placeholders. Times are kept in ticks and converted to
 * milliseconds by dividing by TICKS_PER_MILLI. Equality and hashing use the thread id alone.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadRecord implements ResponseVisitor,ThreadInfo,TimedItem {
    private Long threadId;
    private String threadName;
    private String groupName;
    private String parentName;
    private String cachedName;
    private long startTime;
    private long endTime;
    private long cpuTime;
    private byte[] states;
    private int[] samples;
    private Long sampleCount;
    private List<MethodLocation> frames = new ArrayList<MethodLocation>();

    public ThreadRecord() {
    }

    @Override
    public Long getThreadId2() {
        return threadId;
    }

    @Override
    public String getThreadName2() {
        return threadName;
    }
    
    public ThreadRecord(Long threadId, String threadName) {
        // Placeholder by id and name, with empty group and parent names, zero times and empty
        // state arrays.
        this(threadId, threadName, "", "", 0, 0, 0, new byte[] {}, new int[] {}, 0);
    }

    public ThreadRecord(String threadName, String groupName) {
        // Placeholder by name and group with thread id 0; since equality uses the id, any two such
        // records are equal.
        this(0L, threadName, groupName, "", 0, 0, 0, new byte[] {}, new int[] {}, 0);
    }

    private ThreadRecord(Long threadId, String threadName, String groupName,
                         String parentName, long startTime, long endTime,
                         long cpuTime, byte[] states, int[] samples, long sampleCount)
    {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.states = states;
        this.samples = samples;
        this.cpuTime = cpuTime;
        this.sampleCount = sampleCount;
    }

    @Override
    public Long getThreadId() {
        return threadId;
    }

    @Override
    public String getThreadName() {
        return threadName;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    @Override
    public long getThreadStartTime() {
        return startTime;
    }

    @Override
    public long getThreadEndTime() {
        return endTime;
    }

    @Override
    public long getThreadCPUTime() {
        return cpuTime;
    }

    @Override
    public byte[] getStates() {
        return states;
    }

    @Override
    public int[] getSamples() {
        return samples;
    }

    /**
     * Gives the same value as getEndTimeMillis; the start time plays no part.
     */
    @Override
    public int getDurationMillis() {
        return getEndTimeMillis();
    }

    public Long getSampleCount() {
        return sampleCount;
    }

    @Override
    public int getEndTimeMillis() {
        // Integer division truncates, so 25,000 ticks gives 2 ms; the int cast keeps only the low
        // 32 bits of larger results.
        return (int) (endTime / TICKS_PER_MILLI);
    }

    @Override
    public int getStartTimeMillis() {
        return (int) (startTime / TICKS_PER_MILLI);
    }

    /**
     * Subtracts the same shift from start and end and clamps each at 0, so start 500 and end 3000
     * shifted by 1000 become 0 and 2000.
     */
    public void shiftTimes(long shift) {
        startTime -= shift;
        if (startTime < 0) {
            startTime = 0;
        }
        endTime -= shift;
        if (endTime < 0) {
            endTime = 0;
        }
    }

    public List<MethodLocation> getFrames() {
        return frames;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || ! (obj instanceof ThreadRecord)) {
            return false;
        }

        // Ids are compared with equals, so records with the same id are equal whatever their names
        // or times.
        return ((ThreadRecord) obj).getThreadId().equals(threadId);
    }

    @Override
    public int hashCode() {
        return threadId.hashCode();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    @Override
    public void writeTo(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readFrom(ProfilerDataInput in) throws IOException {
        threadId = in.readPackedLong();
        threadName = in.readUTF();
        groupName = in.readUTF();
        parentName = in.readUTF();
        startTime = in.readLong();
        endTime = in.readLong();
        cpuTime = in.readLong();

        // Each entry reads one state byte and then one long, which is converted from ticks to
        // milliseconds, so both arrays have the same length.
        int stateCount = in.readInt();
        states = new byte[stateCount];
        samples = new int[stateCount];
        
        for (int i = 0; i != stateCount; ++i) {
            states[i] = in.readByte();
            samples[i] = (int) (in.readLong() / TICKS_PER_MILLI);
        }

        // Frames are appended to the existing list, so calling readFrom twice on one record
        // collects the frames from both reads.
        sampleCount = in.readPackedLong();
        int frameCount = in.readInt();

        for (int i = 0; i != frameCount; ++i) {
            MethodLocation frame = new MethodLocation();
            frame.readFrom(in);
            frames.add(frame);
        }
    }

    @Override
    public String toString() {
        // When a group is set, the combined text is built once and cached; with a null group the
        // bare thread name is returned each time.
        if (cachedName == null) {
            if (groupName == null) {
                return threadName;
            } else {
                cachedName = threadName + " [" + groupName + "]";
            }
        }

        return cachedName;
    }
}
