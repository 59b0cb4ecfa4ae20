/*
 * Models one profiled thread: its id and names, its start, end and CPU times in raw ticks, a
 * history of state codes with matching millisecond times, its allocated bytes and a list of object
 * locations. readFrom fills the record from an agent event in a fixed field order. The ThreadInfo
 * getters then return raw ticks, while the ThreadData getters return values divided by 10000 into
 * milliseconds. getStatus derives the current state from the end time, an explicit status code or
 * the last recorded state. withoutStates and clear strip bulky data, and group names are shared
 * across records through a synchronized static map.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.CoreMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadRecord
implements ObjectReadable,
ThreadInfo,
ThreadData,
Cloneable,
Comparable {
    protected long threadId;
    protected String threadName;
    protected String groupName;
    protected String parentName;
    private String displayName;
    private long timestamp;
    private long startTime;
    private long endTime;
    private long cpuTime;
    /**
     * states and stateTimes are parallel arrays: entry i of each describes the same state change.
     */
    protected byte[] states = EMPTY_STATES;
    protected int[] stateTimes = EMPTY_TIMES;
    private long allocatedBytes;
    private List<ObjectLocation> frames = new ArrayList<ObjectLocation>();
    private static final byte[] EMPTY_STATES = new byte[0];
    private static final int[] EMPTY_TIMES = new int[0];
    private boolean virtual;
    private byte statusCode;
    /**
     * Gains one entry for each distinct group name read, and is guarded by the synchronized intern
     * method.
     */
    private static Map<String, String> INTERNED = new HashMap<String, String>();

    public ThreadRecord() {
    }

    @Override
    public long getId() {
        return this.threadId;
    }

    /**
     * Truncates ticks to whole milliseconds, so a start of 25,000 ticks gives 2.
     */
    @Override
    public int getStartMillis() {
        return (int)(this.startTime / 10000L);
    }

    @Override
    public int getEndMillis() {
        return (int)(this.endTime / 10000L);
    }

    @Override
    public int getEndTimeMillis() {
        return this.getEndMillis();
    }

    /**
     * The short constructors set both start and end to 0. Because getStatus treats a non-negative
     * end as terminated, such records report DEAD until setEndTime gives them a negative end.
     */
    public ThreadRecord(long threadId, String threadName) {
        this(threadId, threadName, "", "", 0L, 0L, 0L, new byte[0], new int[0], false);
    }

    public ThreadRecord(long threadId, String threadName, String groupName) {
        this(threadId, threadName, groupName, "", 0L, 0L, 0L, new byte[0], new int[0], false);
    }

    public ThreadRecord(String threadName, String groupName) {
        this(0L, threadName, groupName, "", 0L, 0L, 0L, new byte[0], new int[0], false);
    }

    /**
     * The arrays are stored as given, not copied, so later changes made by the caller show
     * through.
     */
    public ThreadRecord(long threadId, String threadName, String groupName, String parentName, long startTime, long endTime, long cpuTime, byte[] states, int[] stateTimes, boolean virtual) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.states = states;
        this.stateTimes = stateTimes;
        this.cpuTime = cpuTime;
        this.virtual = virtual;
    }

    @Override
    public long getThreadId() {
        return this.threadId;
    }

    @Override
    public String getThreadName() {
        return this.threadName;
    }

    @Override
    public String getGroupName() {
        return this.groupName;
    }

    @Override
    public String getParentName() {
        return this.parentName;
    }

    @Override
    public long getThreadStartTime() {
        return this.startTime;
    }

    @Override
    public long getThreadEndTime() {
        return this.endTime;
    }

    @Override
    public long getThreadCPUTime() {
        return this.cpuTime;
    }

    public boolean isVirtual() {
        return this.virtual;
    }

    /**
     * Checks in this order: the end time, then a non-zero statusCode, then the last entry of
     * states. A record with none of these returns null. A code that ThreadStatus2 does not know
     * makes fromId throw.
     */
    public ThreadStatus2 getStatus() {
        byte[] stateBytes;
        // a non-negative end time means the thread has terminated
        if (this.endTime >= 0L) {
            return ThreadStatus2.DEAD;
        }
        if (this.statusCode != 0) {
            return ThreadStatus2.fromId(this.statusCode);
        }
        if ((stateBytes = this.states).length > 0) {
            return ThreadStatus2.fromId(stateBytes[stateBytes.length - 1]);
        }
        return null;
    }

    @Override
    public byte[] getStates() {
        return this.states;
    }

    @Override
    public int[] getStateTimes() {
        return this.stateTimes;
    }

    @Override
    public String getName() {
        return this.threadName;
    }

    public long getAllocatedBytes() {
        return this.allocatedBytes;
    }

    /**
     * Moves both times earlier by delta and clamps each at zero, so a start of 300 shifted by 500
     * becomes 0.
     */
    public void shiftTimes(long delta) {
        this.startTime -= delta;
        if (this.startTime < 0L) {
            this.startTime = 0L;
        }
        this.endTime -= delta;
        if (this.endTime < 0L) {
            this.endTime = 0L;
        }
    }

    public List<ObjectLocation> getFrames() {
        return this.frames;
    }

    /**
     * Identity rests on the thread id alone, so records with the same id but different names are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThreadRecord)) {
            return false;
        }
        ThreadRecord that = (ThreadRecord)o;
        if (this.threadId != that.threadId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (int)(this.threadId ^ this.threadId >>> 32);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void writeTo(DataCursor output, int linkCount) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The field order must match the stream layout exactly: timestamp, the three names, id, start,
     * end, CPU time, virtual flag, status byte, state entries, allocated bytes, then locations.
     */
    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        this.timestamp = input.readTimestamp();
        this.threadName = input.readUTF();
        this.groupName = ThreadRecord.intern(input.readUTF());
        this.parentName = input.readUTF();
        this.threadId = input.readLong();
        this.startTime = input.readLong();
        this.endTime = input.readLong();
        this.cpuTime = input.readLong();
        this.virtual = input.readBoolean();
        // All virtual threads get the same localized name and group, so they collapse under one
        // label.
        if (this.virtual) {
            this.groupName = this.threadName = CoreMessages.getString("all.virtual.threads");
        }
        this.statusCode = input.readByte();
        // A negative count is rejected before any array is allocated.
        int n = input.readInt();
        if (n < 0) {
            throw new IOException("invalid state count " + n);
        }
        // The arrays start at no more than 1024 entries and double as needed, capped at n, so a
        // large declared count only allocates for entries actually read. For n = 3000 they grow
        // from 1024 to 2048 to 3000.
        byte[] stateBytes = new byte[Math.min(n, 1024)];
        int[] times = new int[stateBytes.length];
        for (int i = 0; i < n; ++i) {
            if (i == stateBytes.length) {
                int size = (int)Math.min((long)n, 2L * i);
                stateBytes = Arrays.copyOf(stateBytes, size);
                times = Arrays.copyOf(times, size);
            }
            stateBytes[i] = input.readByte();
            // Each state time arrives as a long in ticks and is stored as int milliseconds.
            times[i] = (int)(input.readLong() / 10000L);
        }
        this.states = stateBytes;
        this.stateTimes = times;
        this.allocatedBytes = input.readLong();
        n = input.readInt();
        for (int i = 0; i < n; ++i) {
            ObjectLocation location = new ObjectLocation();
            location.read(input, version);
            this.frames.add(location);
        }
    }

    /**
     * Caches the name-with-group string on first use. With no group, the bare name is returned and
     * nothing is cached.
     */
    @Override
    public String toString() {
        if (this.displayName == null) {
            if (this.groupName == null) {
                return this.threadName;
            }
            this.displayName = this.threadName + " [" + this.groupName + "]";
        }
        return this.displayName;
    }

    public int compareWith(ThreadRecord that) {
        return 0;
    }

    /**
     * Drops the state history, locations, allocation count and parent name; the cached display
     * name and the times stay. After this call getFrames returns an immutable empty list.
     */
    public void clear() {
        this.stateTimes = EMPTY_TIMES;
        this.states = EMPTY_STATES;
        this.frames = Collections.emptyList();
        this.allocatedBytes = 0L;
        this.parentName = "";
    }

    // shares one instance per distinct group name
    private static synchronized String intern(String string) {
        // A null name passes through without being stored.
        if (string == null) {
            return null;
        }
        String existing = INTERNED.get(string);
        if (existing == null) {
            existing = string;
            INTERNED.put(existing, existing);
        }
        return existing;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the frames list and the state arrays
     * with this record.
     */
    protected ThreadRecord cloneRecord() {
        try {
            return (ThreadRecord)super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns this record when it has no state history. Otherwise it returns a shallow copy whose
     * state arrays are empty, leaving the original untouched.
     */
    public ThreadRecord withoutStates() {
        if (this.states.length == 0) {
            return this;
        }
        ThreadRecord record = this.cloneRecord();
        record.states = EMPTY_STATES;
        record.stateTimes = EMPTY_TIMES;
        return record;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return this.cloneRecord();
    }

    @Override
    public int compareTo(Object o) {
        return this.compareWith((ThreadRecord)o);
    }
}
