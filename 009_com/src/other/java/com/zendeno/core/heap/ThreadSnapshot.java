/*
 * A per-thread snapshot record. It holds the thread id, names, start, end and CPU times, a state
 * history kept as parallel byte and int arrays, total allocation, and child `MethodInfo` entries.
 * `readFields` fills it from snapshot input in a fixed field order, and `writeFields` is
 * unsupported. `getStatus` works out the current status from the end time first, then from an
 * explicit state byte, then from the last history entry. Equality and hashing use only the thread
 * id. Group names pass through a synchronized static intern map, so equal names share one string
 * instance. `stripStates` and `clear` drop the state history.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.CoreMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.zendeno.core.model.ThreadStatus2;

public class ThreadSnapshot extends Object implements com.zendeno.agent.io.SnapshotSerializable, ThreadInfo, ThreadData, Cloneable, Comparable {
    protected long threadId;
    protected String threadName;
    protected String groupName;
    protected String parentName;
    private String description;
    private long sampleTime;
    private long threadStartTime;
    private long threadEndTime;
    private long threadCPUTime;
    /**
     * Entry i of `stateBytes` and entry i of `stateTimes` describe the same sample. `readFields`
     * sizes both arrays from a single count.
     */
    protected byte[] stateBytes = EMPTY_BYTES;
    protected int[] stateTimes = EMPTY_INTS;
    private long totalAllocation;
    /**
     * Mutable until `clear` replaces it with an immutable empty list. After that, adding a child
     * throws `UnsupportedOperationException`.
     */
    private List<MethodInfo> children = new ArrayList<>();
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final int[] EMPTY_INTS = new int[0];
    private boolean virtual;
    /**
     * Set only by the constructors, and shallow copies keep the same value.
     */
    private final boolean placeholder;
    /**
     * Zero means no explicit state was read, which makes `getStatus` fall back to the history.
     */
    private byte state;
    /**
     * Static and shared by every instance, and guarded by the synchronized `intern`. Entries are
     * only ever added.
     */
    private static Map<String, String> internedStrings = new HashMap<>();

    public ThreadSnapshot() {
        this.placeholder = false;
    }

    @Override
    public long getId() {
        return this.threadId;
    }

    @Override
    public int getStartMillis() {
        // Divides by 10000 and truncates, so 123456789 becomes 12345. If the quotient exceeds the
        // int range, the cast wraps it.
        return (int)(this.threadStartTime / 10000L);
    }

    @Override
    public int getEndMillis() {
        return (int)(this.threadEndTime / 10000L);
    }

    @Override
    public int getEndMillisAlias() {
        return this.getEndMillis();
    }

    public ThreadSnapshot(long threadId, String threadName, String groupName, boolean placeholder) {
        // Starts with an empty parent name, zero times, no history and not virtual. An end time of
        // 0 makes `getStatus` report DEAD.
        this(threadId, threadName, groupName, "", 0L, 0L, 0L, new byte[0], new int[0], false, placeholder);
    }

    public ThreadSnapshot(String threadName, String groupName) {
        // Uses thread id 0, so all snapshots built this way are equal to each other.
        this(0L, threadName, groupName, "", 0L, 0L, 0L, new byte[0], new int[0], false, false);
    }

    public ThreadSnapshot(long threadId, String threadName, String groupName, String parentName, long threadStartTime, long threadEndTime, long threadCPUTime, byte[] stateBytes, int[] stateTimes, boolean virtual, boolean placeholder) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.threadStartTime = threadStartTime;
        this.threadEndTime = threadEndTime;
        this.stateBytes = stateBytes;
        this.stateTimes = stateTimes;
        this.threadCPUTime = threadCPUTime;
        this.virtual = virtual;
        this.placeholder = placeholder;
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
        return this.threadStartTime;
    }

    @Override
    public long getThreadEndTime() {
        return this.threadEndTime;
    }

    @Override
    public long getThreadCPUTime() {
        return this.threadCPUTime;
    }

    public boolean isVirtual() {
        return this.virtual;
    }

    public ThreadStatus2 getStatus() {
        // Any non-negative end time counts as dead, so a live thread needs a negative end time.
        // For example, -1 falls through to the state checks below.
        if (this.threadEndTime >= 0L) {
            return ThreadStatus2.DEAD;
        } else if (this.state != 0) {
            // `fromId` throws `AssertionError` when the byte matches no status id.
            return ThreadStatus2.fromId(this.state);
        } else {
            byte[] e = this.stateBytes;
            // With no explicit state and an empty history, the result is null, and callers must
            // handle that.
            return e.length > 0 ? ThreadStatus2.fromId(e[e.length - 1]) : null;
        }
    }

    @Override
    public byte[] getStateBytes() {
        return this.stateBytes;
    }

    @Override
    public int[] getStateTimes() {
        return this.stateTimes;
    }

    @Override
    public String getName() {
        return this.threadName;
    }

    public long getTotalAllocation() {
        return this.totalAllocation;
    }

    public void shiftTime(long d) {
        // Subtracts the offset from both times and clamps each at zero. For example, a start of
        // 500 shifted by 800 becomes 0. CPU time is not changed.
        this.threadStartTime -= d;
        if (this.threadStartTime < 0L) {
            this.threadStartTime = 0L;
        }

        this.threadEndTime -= d;
        if (this.threadEndTime < 0L) {
            this.threadEndTime = 0L;
        }

    }

    public List<MethodInfo> getChildren() {
        return this.children;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ThreadSnapshot)) {
            return false;
        } else {
            ThreadSnapshot threadSnapshot1 = (ThreadSnapshot)o;
            // Only the id matters, so snapshots with different names but the same id are equal.
            // This matches `hashCode`.
            if (this.threadId != threadSnapshot1.threadId) {
                return false;
            }

            return true;
        }
    }

    public int hashCode() {
        return Long.hashCode(this.threadId);
    }

    public void setEndTime(long threadEndTime) {
        this.threadEndTime = threadEndTime;
    }

    @Override
    public void writeFields(com.zendeno.agent.io.SnapshotOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readFields(com.zendeno.agent.io.SnapshotInput in, int version) throws IOException {
        // Each value is read in sequence, so this order must match the writer exactly.
        this.sampleTime = in.readTimestamp();
        this.threadName = in.readUTF();
        String g = in.readUTF();
        // Interned so that the many threads of a group share one string instance.
        this.groupName = intern(g);
        this.parentName = in.readUTF();
        this.threadId = in.readLong();
        this.threadStartTime = in.readLong();
        this.threadEndTime = in.readLong();
        this.threadCPUTime = in.readLong();
        this.virtual = in.readBoolean();
        if (this.virtual) {
            // A virtual thread's own thread and group names are discarded, and both are replaced
            // by one localized label. All virtual threads therefore display under that single
            // name.
            this.groupName = this.threadName = CoreMessages.getString("all.virtual.threads");
        }

        this.state = in.readByte();
        int n = in.readInt();
        this.stateBytes = new byte[n];
        this.stateTimes = new int[n];
        int m = 0;

        while(m < n) {
            this.stateBytes[m] = in.readByte();
            // Each history time gets the same divide-by-10000 truncation as `getStartMillis`.
            this.stateTimes[m] = (int)(in.readLong() / 10000L);
            ++m;
        }

        this.totalAllocation = in.readLong();
        // `n` is reused here to hold the child count.
        n = in.readInt();
        MethodInfo m2 = null;

        for(int i = 0; i < n; ++i) {
            m2 = new MethodInfo();
            m2.readFields(in, version);
            // Children are appended, not replaced, so a second `readFields` call accumulates
            // children from both reads.
            this.children.add(m2);
        }

    }

    public String toString() {
        // The description is cached on the first call that has a group name. A null group returns
        // the bare thread name without caching anything.
        if (this.description == null) {
            if (this.groupName == null) {
                return this.threadName;
            }

            this.description = this.threadName + " [" + this.groupName + "]";
        }

        return this.description;
    }

    public int compareWith(ThreadSnapshot threadSnapshot) {
        return 0;
    }

    public void clear() {
        // Drops the history, children, allocation and parent name. Id, names and times are kept.
        this.stateTimes = EMPTY_INTS;
        this.stateBytes = EMPTY_BYTES;
        this.children = Collections.emptyList();
        this.totalAllocation = 0L;
        this.parentName = "";
    }

    // Shares a single instance for equal strings
    private static synchronized String intern(String s) {
        // Null is passed straight through and never stored in the map.
        if (s == null) {
            return null;
        } else {
            // The first string seen for a value becomes the canonical instance returned for every
            // later equal string.
            String s2 = internedStrings.get(s);
            if (s2 == null) {
                internedStrings.put(s, s);
                s2 = s;
            }

            return s2;
        }
    }

    public long getSampleTime() {
        return this.sampleTime;
    }

    protected ThreadSnapshot copyShallow() {
        try {
            // `Object.clone` copies fields shallowly, so the arrays and the children list are
            // shared with the original.
            return (ThreadSnapshot)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public ThreadSnapshot stripStates() {
        if (this.stateBytes.length == 0) {
            // Returns this same object, not a copy, when there is no history to strip.
            return this;
        } else {
            ThreadSnapshot threadSnapshot1 = this.copyShallow();
            // Only the copy loses its history. The original keeps its arrays, and both still share
            // the children list.
            threadSnapshot1.stateBytes = EMPTY_BYTES;
            threadSnapshot1.stateTimes = EMPTY_INTS;
            return threadSnapshot1;
        }
    }

    public boolean isPlaceholder() {
        return this.placeholder;
    }

    protected Object clone() throws CloneNotSupportedException {
        return this.copyShallow();
    }

    public int compareTo(Object o) {
        return this.compareWith((ThreadSnapshot)o);
    }
}
