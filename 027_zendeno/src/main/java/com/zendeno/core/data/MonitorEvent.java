/*
 * Models one monitor event: its thread state, start time, duration, monitor and class ids, waiting
 * and owning thread ids, and two call stacks. Events come either from the profiling stream through
 * readFromStream, where each stack is a run of flagged ids, or from a DataInput laid out by
 * writeToStream. On that second path every id is remapped through a LongLongMap and each stack
 * carries a count. Both read paths fill a caller-supplied scratch store and intern it against a
 * shared map, so equal stacks end up as one shared StoreCopy. A duration of Integer.MAX_VALUE
 * marks an open-ended event.
 */
package com.zendeno.core.data;

import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.storage.model.stack.StoreCopy;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class MonitorEvent {
    private ThreadState type;
    private long time;
    private boolean rawMonitor;
    private int monitorId;
    private long classId;
    private int duration;
    private boolean ongoing;
    private long waitingThreadId, owningThreadId;
    /**
     * Stacks are shared with other events through interning, so changing one stack object changes
     * it for all of them.
     */
    private StoreBase stack;
    private StoreBase waitStack;

    /**
     * Reads an event from the profiling stream.
     *
     * @param input     the stream to read from
     * @param scratch   a reusable buffer for reading stack traces
     * @param cache     a cache used to share equal stack traces
     * @throws java.io.IOException if reading fails
     */
    public void readFromStream(DataReader input, StoreBase scratch, Map<StoreBase, StoreBase> cache) throws IOException {
        type = ThreadState.fromCode(input.readByte());
        time = input.readLong();
        rawMonitor = input.readBoolean();
        monitorId = input.readInt();
        classId = input.readId();
        duration = input.readInt();
        waitingThreadId = input.readId();
        owningThreadId = input.readId();

        // Scratch is cleared before each stack because it still holds the ids of the previous
        // stack or event.
        scratch.clear();
        readStack(input, scratch);
        // Interning has to happen between readStack and the next clear, because the map keeps a
        // StoreCopy built from scratch while scratch itself is reused.
        stack = internNode(cache, scratch);

        scratch.clear();
        readStack(input, scratch);
        waitStack = internNode(cache, scratch);
    }


    /**
     * Looks the stack up in the map. On a miss it stores a new StoreCopy built from it as both key
     * and value, so the reused scratch store is never kept in the map.
     */
    private StoreBase internNode(Map<StoreBase, StoreBase> map, StoreBase currentNode) {
        StoreBase existingNode = map.get(currentNode);
        if (existingNode == null) {
            existingNode = new StoreCopy(currentNode);
            map.put(existingNode, existingNode);
        }
        return existingNode;
    }


    /**
     * Each id is preceded by a true flag and a false flag ends the stack, so an empty stack is a
     * single false.
     */
    private static void readStack(DataReader input, StoreBase scratch) throws IOException {
        while (input.readBoolean()) {
            scratch.add(input.readId());
        }
    }


    public void writeTo(DataWriter dos) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ThreadState getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public int getDuration() {
        return duration;
    }

    public long getEndTime() {
        // An open-ended duration maps to Long.MAX_VALUE instead of being added. Otherwise time
        // 1000 and duration 250 give 1250.
        return duration == Integer.MAX_VALUE ? Long.MAX_VALUE : time + duration;
    }

    public boolean isRawMonitor() {
        return rawMonitor;
    }

    public int getMonitorId() {
        return monitorId;
    }

    public Long getClassId() {
        return _Long.valueOf(classId);
    }

    public Long getWaitingThreadId() {
        return _Long.valueOf(waitingThreadId);
    }

    public Long getOwningThreadId() {
        return _Long.valueOf(owningThreadId);
    }

    public long[] getStackTrace() {
        return stack.toArray();
    }

    public long[] getWaitStackTrace() {
        return waitStack.toArray();
    }

    public StoreBase getStack() {
        return stack;
    }

    public StoreBase getWaitStack() {
        return waitStack;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public boolean isGcType() {
        return type == ThreadState.BLOCKED;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Reads the layout written by writeToStream, except that type is read as an int code and every
     * id passes through cache.get, so ids are translated on the way in. A null input leaves the
     * event unchanged.
     */
    public void readFromInput(DataInput input, LongLongMap cache, StoreBase scratch, Map<StoreBase, StoreBase> objectCache, int threadId) throws IOException {
        if (input != null) {
            type = ThreadState.fromCode(input.readInt());
            time = input.readLong();
            rawMonitor = input.readBoolean();
            monitorId = input.readInt();

            classId = cache.get(input.readLong());
            duration = input.readInt();
            waitingThreadId = cache.get(input.readLong());
            owningThreadId = cache.get(input.readLong());

            stack = readStackNode(input, cache, scratch, objectCache);

            waitStack = readStackNode(input, cache, scratch, objectCache);
        }
    }


    /**
     * Reads a count, then reads that many ids, each mapped through cache, into the cleared scratch
     * store before interning it. A count of zero yields an empty stack.
     */
    private StoreBase readStackNode(DataInput input, LongLongMap cache, StoreBase currentNode, Map<StoreBase, StoreBase> objectCache) throws IOException {
        currentNode.clear();

        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            long id = cache.get(input.readLong());
            currentNode.add(id);
        }
        return internNode(objectCache, currentNode);
    }


    /**
     * Layout is an int type code, a long time, a boolean, an int monitor id, a long class id, an
     * int duration and two long thread ids. Both stacks follow as count-prefixed long lists;
     * readFromInput expects exactly this order.
     */
    public void writeToStream(DataOutput dos) throws IOException {
        dos.writeInt(type.getCode());
        dos.writeLong(time);
        dos.writeBoolean(rawMonitor);
        dos.writeInt(monitorId);
        dos.writeLong(classId);
        dos.writeInt(duration);
        dos.writeLong(waitingThreadId);
        dos.writeLong(owningThreadId);

        writeStack(stack, dos);
        writeStack(waitStack, dos);
    }


    private void writeStack(StoreBase currentNode, DataOutput output) throws IOException {
        output.writeInt(currentNode.size());
        for (int i = 0; i < currentNode.size(); i++) {
            output.writeLong(currentNode.get(i));
        }
    }


    /**
     * Closed events return their stored duration. An open-ended event measures from its start to
     * the given time, so start 1000 and time 1300 give 300. A time of zero or less gives 0.
     */
    public int durationAt(long time) {
        if (duration != Integer.MAX_VALUE) {
            return duration;
        } else if (time > 0) {
            return (int) (time - this.time);
        }
        return 0;
    }


    // Returns the part of this event up to the end of the splitter; this event keeps the remainder.
    public MonitorEvent splitAt(MonitorEvent splitter) {
        MonitorEvent before = new MonitorEvent();
        before.type = this.type;
        before.rawMonitor = this.rawMonitor;
        before.monitorId = this.monitorId;
        before.classId = this.classId;
        before.waitingThreadId = this.waitingThreadId;
        before.owningThreadId = this.owningThreadId;
        before.stack = this.stack;
        before.waitStack = this.waitStack;

        // The before part spans from this event's start to the splitter's end; start 100 and
        // splitter end 160 give 60. This must run before this.time is moved below.
        before.duration = (int) (splitter.getEndTime() - this.time);
        before.time = this.time;

        // The remainder is now owned by the splitter's waiting thread, waits on the splitter's
        // stack, and starts where the splitter ended.
        this.owningThreadId = splitter.waitingThreadId;
        this.waitStack = splitter.stack;
        // An open-ended duration stays open. Otherwise the remainder keeps what is left, so 100
        // minus 60 leaves 40.
        this.duration = this.duration == Integer.MAX_VALUE ? Integer.MAX_VALUE : this.duration - before.duration;
        this.time = splitter.getEndTime();

        // The before part is flagged ongoing only when this event is open-ended.
        if (this.duration == Integer.MAX_VALUE) {
            before.ongoing = true;
        }

        return before;
    }

    public String toString() {
        return "MonitorEntry{" +
                "type=" + type +
                ", time=" + time +
                ", isRawMonitor=" + rawMonitor +
                ", monitorId=" + monitorId +
                ", classId=" + classId +
                ", duration=" + duration +
                ", waitingThreadId=" + waitingThreadId +
                ", owningThreadId=" + owningThreadId +
                '}';
    }


    /**
     * Compares type, time, monitor id, raw flag and both thread ids. Class id, duration and stacks
     * are ignored, and hashCode mixes the same fields.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonitorEvent d = (MonitorEvent) o;

        if (rawMonitor != d.rawMonitor) return false;
        if (monitorId != d.monitorId) return false;
        if (owningThreadId != d.owningThreadId) return false;
        if (time != d.time) return false;
        if (waitingThreadId != d.waitingThreadId) return false;
        if (type != d.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (type != null ? type.hashCode() : 0);
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (rawMonitor ? 1 : 0);
        result = 31 * result + monitorId;
        result = 31 * result + (int) (waitingThreadId ^ (waitingThreadId >>> 32));
        result = 31 * result + (int) (owningThreadId ^ (owningThreadId >>> 32));
        return result;
    }
}
