/*
 * Holds one recorded thread: its names, start, end and CPU times, a timeline of state bytes with
 * sample times, a parent id and a list of ProbeSample frames. read fills it from a DataReader. The
 * ThreadInfo getters return raw times, while the CounterSource getters divide times by timeScale,
 * and rebaseTimes shifts start and end to a new origin. Identity rests on recordId alone, which
 * equals and hashCode both dereference, so it must be set before either is used. readFrom and
 * writeTo exchange only the record id and the thread name.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.Message;
import com.zendeno.api.platform.structures.ThreadInfo;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadInfo2 implements Message, ThreadInfo, CounterSource {

    private Long recordId;
    private String threadName;
    private String groupName;
    private String parentName;
    /**
     * Filled by toString on its first call when groupName is not null, and never cleared, so a
     * later read does not refresh it.
     */
    private String displayName;

    /**
     * Read only for stream version 36 and later, otherwise 0; rebaseTimes leaves it unchanged.
     */
    private long startOffset;
    private long startTime;
    private long endTime;
    private long cpuTime;
    private byte[] stateBytes;
    private int[] stateSamples;
    private Long parentId;
    private List frames = new ArrayList();


    public ThreadInfo2() {
    }

    @Override
    public Long getRecordId() {
        return recordId;
    }

    /**
     * Divides the raw time by timeScale and truncates: a startTime of 25000 gives 2. The int cast
     * overflows for raw times above about 2.1e13.
     */
    @Override
    public int getStartMillis() {
        return (int) (startTime / timeScale);
    }

    @Override
    public int getEndMillis() {
        return (int) (endTime / timeScale);
    }

    /**
     * No separate last time is kept, so the end time is returned.
     */
    @Override
    public int getLastMillis() {
        return getEndMillis();
    }


    public ThreadInfo2(Long recordId, String threadName) {
        // Leaves times at zero, state arrays empty and parentId at 0. The group name is empty
        // rather than null, so toString gives the thread name followed by " []".
        this(recordId, threadName, "", "", 0, 0, 0, new byte[]{}, new int[]{}, 0);
    }

    /**
     * recordId is 0L here, so all instances built this way are equal to each other.
     */
    public ThreadInfo2(String threadName, String groupName) {
        this(0L, threadName, groupName, "", 0, 0, 0, new byte[]{}, new int[]{}, 0);
    }

    private ThreadInfo2(Long recordId, String threadName, String groupName, String parentName, long startTime, long endTime, long cpuTime, byte[] stateBytes, int[] stateSamples, long parentId) {
        this.recordId = recordId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.stateBytes = stateBytes;
        this.stateSamples = stateSamples;
        this.cpuTime = cpuTime;
        this.parentId = parentId;
    }

    /**
     * Unboxes recordId, so a null id throws NullPointerException.
     */
    @Override
    public long getThreadId() {
        return recordId;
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
        return stateBytes;
    }

    @Override
    public int[] getStateSamples() {
        return stateSamples;
    }

    @Override
    public String getName() {
        return threadName;
    }


    public Long getParentId() {
        return parentId;
    }


    public long getStartOffset() {
        return startOffset;
    }


    /**
     * Shifts start and end back by base and clamps each at 0: with a base of 1000, a start of 800
     * and an end of 5000 become 0 and 4000. State sample times are not shifted.
     */
    public void rebaseTimes(long base) {
        startTime -= base;
        if (startTime < 0) startTime = 0;
        endTime -= base;
        if (endTime < 0) endTime = 0;
    }

    public List getFrames() {
        return frames;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThreadInfo2)) {
            return false;
        } else {
            // Names and times are ignored, so two records with the same id are equal.
            return ((ThreadInfo2) obj).recordId.equals(recordId);
        }
    }

    @Override
    public int hashCode() {
        return recordId.hashCode();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    @Override
    public void write(com.zendeno.agent.serial.DataWriter writer, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(com.zendeno.agent.serial.DataReader reader, int version) throws IOException {
        recordId = reader.readId();
        threadName = reader.readUTF();
        groupName = reader.readUTF();
        parentName = reader.readUTF();

        // Streams older than version 36 carry no start offset, so the field order differs by
        // version.
        if (version >= 36) {
            startOffset = reader.readLong();
        } else {
            startOffset = 0;
        }
        startTime = reader.readLong();
        endTime = reader.readLong();
        cpuTime = reader.readLong();

        // count pairs follow, each a state byte and then a long time that is divided by timeScale
        // into stateSamples; a time of 30000 stores 3.
        int count = reader.readInt();
        stateBytes = new byte[count];
        stateSamples = new int[count];
        for (int i = 0; i < count; i++) {
            stateBytes[i] = reader.readByte();
            stateSamples[i] = (int) (reader.readLong() / timeScale);
        }
        parentId = reader.readId();
        // Each ProbeSample reads itself and is appended to frames. read never clears that list, so
        // reading twice into one object accumulates frames.
        int probes = reader.readInt();
        for (int i = 0; i < probes; i++) {
            ProbeSample probe = new ProbeSample();
            probe.read(reader, version);
            frames.add(probe);
        }
    }


    @Override
    public String toString() {
        // Without a group, the bare thread name is returned and nothing is cached. With one, for
        // example main in group system, the cached text is "main [system]".
        if (displayName == null) {
            if (groupName == null) {
                return threadName;
            } else {
                displayName = threadName + " [" + groupName + "]";
            }
        }
        return displayName;
    }


    /**
     * Reads only recordId and threadName and returns this; all other fields keep their values.
     */
    public ThreadInfo2 readFrom(DataInput in) throws IOException {
        recordId = in.readLong();
        threadName = in.readUTF();
        return this;
    }


    /**
     * Writes the same two fields in the order readFrom reads them; recordId is unboxed, so it must
     * not be null.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(recordId);
        out.writeUTF(threadName);
    }
}
