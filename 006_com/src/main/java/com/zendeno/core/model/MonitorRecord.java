/*
 * Records one monitor contention event: its state, start time, duration, waiting and owning thread
 * ids, and the two stacks as id lists. It is decoded either from the agent stream with read or
 * from stored data with readFrom. writeTo(DataOutput) writes fields in the order readFrom reads
 * them at version 38 or later. Both readers fill a caller-supplied scratch list with stack ids and
 * then intern it through a shared map, clearing and reusing the scratch list for every stack. A
 * duration of Integer.MAX_VALUE marks an open-ended event, which getEndTime, durationAt and split
 * treat specially.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class MonitorRecord
{
    private MonitorState state;
    private long time;
    private int monitorId;
    private long classId;
    private int duration;
    /**
     * Set only by readFrom at version 37 or later and by split; read leaves it unchanged.
     */
    private boolean unbounded;

    private long waitingThreadId;
    /**
     * May be the same instance as in other records through interning, so changing it affects all
     * of them.
     */
    private StoreBase waitStack;

    private long owningThreadId;
    private StoreBase ownerStack;


    public void read(DataReader reader, StoreBase dependencyList, Map stackMap) throws IOException
    {
        state = MonitorState.fromCode(reader.readByte());
        time = reader.readLong();
        monitorId = reader.readInt();
        classId = reader.readId();
        duration = reader.readInt();
        waitingThreadId = reader.readId();
        owningThreadId = reader.readId();
        // dependencyList is scratch space, so each stack must be interned before the next read
        // clears it.
        readStackIds(reader, dependencyList);
        // Interning makes equal stacks share one StoreBase instance across entries.
        waitStack = internStack(stackMap, dependencyList);
        readStackIds(reader, dependencyList);
        ownerStack = internStack(stackMap, dependencyList);
    }

    /**
     * On a miss, a copy of the scratch list becomes both key and value, so the reused scratch list
     * itself never enters the map.
     */
    private StoreBase internStack(Map stackMap, StoreBase dependencyList) {
        StoreBase internedStack = (StoreBase) stackMap.get(dependencyList);
        if (internedStack == null) {
            internedStack = StoreFactory.createStore(8);
            internedStack.addAll(dependencyList);
            stackMap.put(internedStack, internedStack);
        }
        return internedStack;
    }

    /**
     * Agent stream layout: each id is preceded by a true boolean, and a false boolean ends the
     * stack.
     */
    private static void readStackIds(DataReader reader, StoreBase dependencyList) throws IOException {
        dependencyList.clear();
        while (reader.readBoolean())
        {
            long id = reader.readId();
            dependencyList.add(id);
        }
    }

    public void writeTo(DataWriter writer) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public MonitorState getState()
    {
        return state;
    }

    public long getTime()
    {
        return time;
    }

    public int getDuration()
    {
        return duration;
    }

    public long getEndTime()
    {
        // An open-ended record ends at Long.MAX_VALUE. Otherwise, a time of 1000 and a duration of
        // 250 end at 1250.
        return duration == Integer.MAX_VALUE ? Long.MAX_VALUE : time + duration;
    }

    public int getMonitorId()
    {
        return monitorId;
    }

    public Long getClassId()
    {
        return classId;
    }

    public Long getWaitingThreadId()
    {
        return waitingThreadId;
    }

    public Long getOwningThreadId()
    {
        return owningThreadId;
    }

    public long[] getWaitStackIds()
    {
        return waitStack.toArray();
    }

    public long[] getOwnerStackIds()
    {
        return ownerStack.toArray();
    }

    public StoreBase getWaitStack() {
        return waitStack;
    }

    public StoreBase getOwnerStack() {
        return ownerStack;
    }

    public void readFrom(DataInput in, Long2LongMap context, StoreBase dependencyList, Map stackMap, int clientVersionNumber) throws IOException
    {
        if (in == null)
        {
            return;
        }
        state = MonitorState.fromCode(in.readInt());
        time = in.readLong();
        // Streams older than version 38 carry an extra boolean here, which is read and discarded.
        if (clientVersionNumber < 38)
        {
            in.readBoolean();
        }
        monitorId = in.readInt();
        // Stored ids are translated to current ids through context; an unknown key yields the
        // map's default return value.
        classId = context.get(in.readLong());
        duration = in.readInt();
        // Older streams lack the unbounded flag, so it keeps whatever value it had before.
        if (clientVersionNumber >= 37)
        {
            unbounded = in.readBoolean();
        }
        
        waitingThreadId = context.get(in.readLong());
        owningThreadId = context.get(in.readLong());
        waitStack = readStack(in, context, dependencyList, stackMap);
        ownerStack = readStack(in, context, dependencyList, stackMap);
    }

    private StoreBase readStack(DataInput in, Long2LongMap context, StoreBase dependencyList, Map stackMap) throws IOException {
        dependencyList.clear();
        // Stored layout is an int count followed by that many long ids, each translated through
        // context.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            long id = context.get(in.readLong());
            dependencyList.add(id);
        }
        return internStack(stackMap, dependencyList);
    }

    public void writeTo(DataOutput out) throws IOException
    {
        out.writeInt(state.getCode());
        out.writeLong(time);
        out.writeInt(monitorId);
        out.writeLong(classId);
        out.writeInt(duration);
        out.writeBoolean(unbounded);
        out.writeLong(waitingThreadId);
        out.writeLong(owningThreadId);

        writeStack(waitStack, out);
        writeStack(ownerStack, out);
    }

    private void writeStack(StoreBase stack, DataOutput out) throws IOException {
        out.writeInt(stack.size());
        for (int i = 0; i < stack.size(); i++) {
            long id = stack.get(i);
            out.writeLong(id);
        }
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    /**
     * For an open-ended record, returns the time elapsed from the start to the given time. For
     * example, a start of 1000 and a time of 1600 gives 600, and a time of 0 or less gives 0. A
     * closed record returns its fixed duration whatever time is passed.
     */
    public int durationAt(long time)
    {
        if (duration != Integer.MAX_VALUE)
        {
            return duration;
        }
        else
        {
            if (time > 0)
            {
                return (int) (time - this.time);
            }
            else
            {
                return 0;
            }
        }
    }

    public boolean isUnbounded()
    {
        return unbounded;
    }

    public boolean isBlocked() {
        return state == MonitorState.BLOCKED;
    }

    /**
     * Cuts this record at the successor's end time. The returned first half keeps the start,
     * stacks and owner, and lasts until successor.getEndTime(). This record becomes the second
     * half, starting there with the successor's waiting thread and stack as the new owner.
     * Example: start 100, duration 500, successor ending at 300 gives a first half from 100 with
     * duration 200, and this record at 300 with duration 300. An open-ended duration stays open
     * and marks the first half unbounded.
     */
    public MonitorRecord split(MonitorRecord successor)
    {
        MonitorRecord firstHalf = new MonitorRecord();
        firstHalf.state = state;
        firstHalf.monitorId = monitorId;
        firstHalf.classId = classId;
        firstHalf.waitingThreadId = waitingThreadId;
        firstHalf.waitStack = waitStack;
        firstHalf.owningThreadId = owningThreadId;
        firstHalf.ownerStack = ownerStack;
        firstHalf.duration = (int) (successor.getEndTime() - time);
        firstHalf.time = time;

        // adapt second half
        owningThreadId = successor.waitingThreadId;
        ownerStack = successor.waitStack;
        duration = duration == Integer.MAX_VALUE ? Integer.MAX_VALUE : duration - firstHalf.duration;
        time = successor.getEndTime();
        if (duration == Integer.MAX_VALUE)
        {
            firstHalf.unbounded = true;
        }
        return firstHalf;
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("MonitorRecord{");
        sb.append("type=").append(state);
        sb.append(", time=").append(time);
        sb.append(", monitorId=").append(monitorId);
        sb.append(", classId=").append(classId);
        sb.append(", duration=").append(duration);
        sb.append(", waitingThreadId=").append(waitingThreadId);
        sb.append(", owningThreadId=").append(owningThreadId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares monitor id, owner, time, waiting thread and state only, ignoring duration, class id
     * and stacks. hashCode uses the same five fields.
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        MonitorRecord monitorEntry = (MonitorRecord)o;

        if (monitorId != monitorEntry.monitorId)
        {
            return false;
        }
        if (owningThreadId != monitorEntry.owningThreadId)
        {
            return false;
        }
        if (time != monitorEntry.time)
        {
            return false;
        }
        if (waitingThreadId != monitorEntry.waitingThreadId)
        {
            return false;
        }
        if (state != monitorEntry.state)
        {
            return false;
        }

        return true;
    }


    public int hashCode()
    {
        int result;
        result = (state != null ? state.hashCode() : 0);
        // Folds the high and low 32 bits of each long together, the same way Long.hashCode does.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + monitorId;
        result = 31 * result + (int)(waitingThreadId ^ (waitingThreadId >>> 32));
        result = 31 * result + (int)(owningThreadId ^ (owningThreadId >>> 32));
        return result;
    }
}
