/*
 * Holds one thread's identity, lifetime, CPU and user times, per-sample state bytes and sample
 * times, and captured stack frame locations, loaded through read from a profile DataReader.
 * startTime is the identity: getId2, getThreadId, equals and hashCode all depend on it alone.
 * States and samples start as the shared empty DEFAULT_STATES and DEFAULT_SAMPLES lists and are
 * replaced by fresh lists in read. reset and copyWithoutStates point them back at the shared
 * lists. Writing through ProfileSerializable is not supported.
 */
package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.bytes.ByteList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.CoreMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadRecord implements com.zendeno.agent.io.ProfileSerializable, ThreadInfo, ThreadData, Cloneable, Comparable {

    protected long startTime;
    protected String threadName;
    protected String groupName;
    protected String parentName;
    private String toStringCache;
    private long dataVersion;
    private long startTimeMillis;
    private long endTimeMillis;
    private long cpuTime;

    /**
     * Starts at the shared empty lists, so a record that was never read reports no states or
     * samples.
     */
    protected ByteList states = DEFAULT_STATES;
    protected IntCollection samples = DEFAULT_SAMPLES;
    private long userTime;
    private List<FrameLocation> stackTraces = new ArrayList<>();
    public static final ByteList DEFAULT_STATES = new ByteArrayList(0);
    public static final IntCollection DEFAULT_SAMPLES = new IntArrayList(0);
    private boolean isVirtual;

    /**
     * Set once by every constructor; only the constructors that take a placeholder flag can make
     * it true.
     */
    private final boolean isPlaceholder;

    public ThreadRecord() {
        isPlaceholder = false;
    }

    @Override
    public long getId2() {
        return startTime;
    }

    @Override
    public int getStartSeconds() {
        // Divides the stored start value by TICKS_PER_SECOND (10000) and truncates, so 25000 gives
        // 2.
        return (int) (startTimeMillis / TICKS_PER_SECOND);
    }

    @Override
    public int getEndSeconds() {
        return (int) (endTimeMillis / TICKS_PER_SECOND);
    }

    @Override
    public int getLastSeconds() {
        return getEndSeconds();
    }

    public ThreadRecord(long startTime, String threadName, String groupName, boolean placeholderRecord) {
        // Leaves the parent name empty, all times zero and the states and samples at the shared
        // empty lists.
        this(startTime, threadName, groupName, "", 0, 0, 0, DEFAULT_STATES, DEFAULT_SAMPLES, false, placeholderRecord);
    }

    public ThreadRecord(String threadName, String groupName) {
        // Uses 0 as the start time, so every record built this way is equal to the others under
        // equals.
        this(0, threadName, groupName, "", 0, 0, 0, DEFAULT_STATES, DEFAULT_SAMPLES, false, false);
    }

    public ThreadRecord(long startTime, String threadName, String groupName, String parentName,
                        long startTimeMillis, long endTimeMillis, long cpuTime, ByteList states, IntCollection samples,
                        boolean isVirtual, boolean placeholderRecord) {
        this.startTime = startTime;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.states = states;
        this.samples = samples;
        this.cpuTime = cpuTime;
        this.isVirtual = isVirtual;
        this.isPlaceholder = placeholderRecord;
    }

    @Override
    public long getThreadId() {
        return startTime;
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
        return startTimeMillis;
    }

    @Override
    public long getThreadEndTime() {
        return endTimeMillis;
    }

    @Override
    public long getThreadCPUTime() {
        return cpuTime;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    /**
     * A non-negative end time takes precedence and yields DEAD. Otherwise a nonzero status byte
     * from read wins, then the last recorded state byte, and null comes back when neither exists.
     * Both byte paths go through ThreadStatus2.fromId, which throws for an id it does not know.
     */
    public ThreadStatus2 getStatus() {
        if (endTimeMillis >= 0) {
            return ThreadStatus2.DEAD;
        }

        ByteList sequence = states;
        if (statusByte != 0) {
            return ThreadStatus2.fromId(statusByte);
        } else if (!sequence.isEmpty()) {
            return ThreadStatus2.fromId(sequence.getLast());
        } else {
            return null;
        }
    }

    @Override
    public ByteList getStates() {
        return states;
    }

    @Override
    public long getStartTime() {
        return startTimeMillis;
    }

    @Override
    public long getEndTime() {
        return endTimeMillis;
    }

    @Override
    public IntCollection getSamples() {
        return samples;
    }

    @Override
    public String getName() {
        return threadName;
    }

    public long getUserTime() {
        return userTime;
    }

    /**
     * Moves both times earlier by shift and clamps each at zero; with start 5000, end 9000 and
     * shift 6000, the result is start 0 and end 3000.
     */
    public void shiftTimes(long shift) {
        startTimeMillis -= shift;
        if (startTimeMillis < 0) {
            startTimeMillis = 0;
        }
        endTimeMillis -= shift;
        if (endTimeMillis < 0) {
            endTimeMillis = 0;
        }
    }

    public List<FrameLocation> getStackTraces() {
        return stackTraces;
    }

    /**
     * Only startTime is compared, matching hashCode; names and times play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof ThreadRecord)) {
            return false;
        }
        else {
            final ThreadRecord record = (ThreadRecord) obj;
            if (startTime != record.startTime)
                return false;

            return true;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startTime);
    }

    public void setEndTime(long endMs) {
        endTimeMillis = endMs;
    }

    @Override
    public void write(AgentDataOutput dataOutput, int formatVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The field order must match the writer of the profile stream exactly. States and samples are
     * read in pairs of one state byte and one long tick value. The tick value is stored as whole
     * seconds after dividing by TICKS_PER_SECOND, so 123456 becomes 12.
     */
    @Override
    public void read(com.zendeno.agent.io.DataReader input, int formatVersion) throws IOException {
        dataVersion = input.readId();
        threadName = input.readUTF();
        // Group names go through the shared intern table, so many records can share one string
        // instance.
        groupName = intern(input.readUTF());
        parentName = input.readUTF();
        startTime = input.readLong();
        startTimeMillis = input.readLong();
        endTimeMillis = input.readLong();
        cpuTime = input.readLong();
        isVirtual = input.readBoolean();
        if (isVirtual) {
            // Every virtual thread gets the same localized name and group, which replaces the name
            // just read.
            threadName = groupName = CoreMessages.getString("all.virtual.threads");
        }
        statusByte = input.readByte();
        int length = input.readInt();
        states = new ByteArrayList(length);
        samples = new IntArrayList(length);
        for (int i = 0; i < length; ++i) {
            states.add(input.readByte());
            samples.add((int) (input.readLong() / TICKS_PER_SECOND));
        }
        userTime = input.readLong();

        // Frames are appended to the existing list instead of replacing it.
        int stackTraceCount = input.readInt();
        for (int i = 0; i < stackTraceCount; ++i) {
            FrameLocation location = new FrameLocation();
            location.read(input, formatVersion);
            stackTraces.add(location);
        }
    }

    @Override
    public String toString() {
        // The combined name is cached only when a group is present; without one, the bare thread
        // name is returned on each call. Nothing clears the cache, so later name changes do not
        // show up here.
        if (toStringCache == null) {
            if (groupName == null) {
                return threadName;
            }
            else {
                toStringCache = threadName + " [" + groupName + "]";
            }
        }

        return toStringCache;
    }

    public int compareWith(ThreadRecord threadRecord) {
        return 0;
    }

    /**
     * Drops the bulk data but keeps identity, names and times; the stack trace list becomes an
     * immutable empty list.
     */
    public void reset() {
        samples = DEFAULT_SAMPLES;
        states = DEFAULT_STATES;
        stackTraces = Collections.emptyList();
        userTime = 0L;
        parentName = "";
    }

    /**
     * Shared by all records and only ever grows; access goes through the synchronized intern
     * method.
     */
    private static Map<String, String> INTERNED_STRINGS = new HashMap<>();

    private static synchronized String intern(String str) {
        if (str == null) {
            return null;
        }

        String interned = INTERNED_STRINGS.get(str);

        if (interned == null) {
            INTERNED_STRINGS.put(str, str);
            interned = str;
        }

        return interned;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    /**
     * Relies on Object.clone, so the copy shares its lists and other referenced objects with this
     * record.
     */
    protected ThreadRecord shallowCopy() {
        try {
            return (ThreadRecord)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns this very record when it has no states, so callers may get the same instance back.
     * Otherwise it returns a shallow copy whose states and samples point at the shared empty
     * lists, while the stack trace list stays shared.
     */
    public ThreadRecord copyWithoutStates() {
        if (states.isEmpty()) {
            return this;
        }
        ThreadRecord threadRecord = shallowCopy();
        threadRecord.states = DEFAULT_STATES;
        threadRecord.samples = DEFAULT_SAMPLES;
        return threadRecord;
    }

    public boolean isPlaceholderRecord() {
        return isPlaceholder;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return shallowCopy();
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((ThreadRecord)o);
    }

    /**
     * Set only by read; zero means no explicit status and lets getStatus fall back to the state
     * list.
     */
    private byte statusByte;
}
