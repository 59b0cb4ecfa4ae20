/*
 * Records one monitor contention interval: the thread state, start time, duration, monitor and
 * class ids, and the waiting and owning threads with their stack ids. Entries come from a compact
 * agent stream or from a versioned DataInput whose layout varies with dataVersion, and write emits
 * the layout that version 52 and later read back. A duration of Integer.MAX_VALUE marks an open
 * interval; getEndTime, durationAt and splitAt all treat it specially. Stacks are kept as ids and
 * resolved to locations through a StackNodeRegistry.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.core.util.collections2.lists.Collector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class MonitorEntry
{
    /**
     * Orders entries by start time only; entries with equal times compare as equal.
     */
    public static final Comparator<MonitorEntry> BY_TIME = Comparator.comparingLong(MonitorEntry::getTime);

    private ThreadState state;
    private long time;
    private int monitorId;
    private long classId;
    private int duration;
    private boolean flagged;
    private long waitingThreadId;
    private long owningThreadId;
    private long waitingStackId;
    private long owningStackId;

    /**
     * Reads the compact agent layout: the state as a byte code, then ids through readId, leaving
     * flagged untouched.
     */
    public void readFrom(AgentDataInput in) throws IOException
    {
        state = ThreadState.fromCode(in.readByte());
        time = in.readLong();
        monitorId = in.readInt();
        classId = in.readId();
        duration = in.readInt();
        waitingThreadId = in.readId();
        owningThreadId = in.readId();
        waitingStackId = in.readId();
        owningStackId = in.readId();
    }

    public ThreadState getState()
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

    /**
     * An open interval (duration Integer.MAX_VALUE) ends at Long.MAX_VALUE; otherwise start plus
     * duration, e.g. time 1000 and duration 250 give 1250.
     */
    public long getEndTime()
    {
        return duration == Integer.MAX_VALUE ? Long.MAX_VALUE : time + duration;
    }

    public int getMonitorId()
    {
        return monitorId;
    }

    public long getClassId()
    {
        return classId;
    }

    public long getWaitingThreadId()
    {
        return waitingThreadId;
    }

    public long getOwningThreadId()
    {
        return owningThreadId;
    }

    public List<ObjectLocation> getWaitingStack(StackNodeRegistry registry)
    {
        return registry.getFilterItems(waitingStackId);
    }

    public List<ObjectLocation> getOwningStack(StackNodeRegistry registry)
    {
        return registry.getFilterItems(owningStackId);
    }

    /**
     * Reads a stored entry whose layout depends on dataVersion; ids are translated through
     * classIdMapper as they are read. A null input leaves every field unchanged.
     */
    public void readFrom(DataInput in, MethodIdMap classIdMapper, LongIdSet objectIdMapper, Collector stackCallerKeys,
            StackNodeRegistry stackNodeRegistry, int dataVersion) throws IOException
    {
        if (in == null)
        {
            return;
        }

        state = ThreadState.fromCode(in.readInt());
        time = in.readLong();
        // Versions below 38 carry an extra boolean that is discarded. Version 37 has both that
        // boolean and the flagged value.
        if (dataVersion < 38)
        {
            in.readBoolean();
        }
        monitorId = in.readInt();
        classId = classIdMapper.map(in.readLong());
        duration = in.readInt();
        if (dataVersion >= 37)
        {
            flagged = in.readBoolean();
        }
        waitingThreadId = classIdMapper.map(in.readLong());
        owningThreadId = classIdMapper.map(in.readLong());
        // From version 52 the stack ids are stored directly; older data stores each stack as a
        // list of method ids that is registered to obtain an id.
        if (dataVersion >= 52)
        {
            waitingStackId = classIdMapper.map(in.readLong());
            owningStackId = classIdMapper.map(in.readLong());
        }
        else
        {
            // The same stackCallerKeys collector is cleared and refilled by each readStack, so the
            // waiting stack must be registered before the owning stack is read.
            waitingStackId = stackNodeRegistry.getOrAssignId(readStack(in, classIdMapper, stackCallerKeys), objectIdMapper);
            owningStackId = stackNodeRegistry.getOrAssignId(readStack(in, classIdMapper, stackCallerKeys), objectIdMapper);
        }
    }

    /**
     * Fills key with a count-prefixed list of mapped method ids; a count of 0 or less leaves it
     * empty.
     */
    private Collector readStack(DataInput in, MethodIdMap methodIdMapper, Collector key) throws IOException
    {
        key.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++)
        {
            key.add(methodIdMapper.map(in.readLong()));
        }

        return key;
    }

    /**
     * Field order matches what readFrom expects for dataVersion 52 and above, including the
     * flagged boolean.
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(state.getCode());
        out.writeLong(time);
        out.writeInt(monitorId);
        out.writeLong(classId);
        out.writeInt(duration);
        out.writeBoolean(flagged);
        out.writeLong(waitingThreadId);
        out.writeLong(owningThreadId);
        out.writeLong(waitingStackId);
        out.writeLong(owningStackId);
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    /**
     * For a closed interval this returns the stored duration. For an open one it returns the time
     * elapsed since the start, e.g. start 1000 queried at 1500 gives 500, or 0 when time is not
     * positive.
     */
    public int durationAt(long time)
    {
        if (duration != Integer.MAX_VALUE)
        {
            return duration;
        }

        if (time > 0)
        {
            return (int) (time - this.time);
        }
        return 0;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public boolean isBlocked()
    {
        return state == ThreadState.BLOCKED;
    }

    /**
     * Cuts this entry at near's end time. The returned copy covers the part before that point.
     * This entry keeps the rest, and near's waiting thread and stack become its owner. Example:
     * time 100, duration 50 and near ending at 120 give a copy with time 100 and duration 20,
     * while this entry gets time 120 and duration 30.
     */
    public MonitorEntry splitAt(MonitorEntry near)
    {
        MonitorEntry f = new MonitorEntry();
        f.state = state;
        f.monitorId = monitorId;
        f.classId = classId;
        f.waitingThreadId = waitingThreadId;
        f.waitingStackId = waitingStackId;
        f.owningThreadId = owningThreadId;
        f.owningStackId = owningStackId;
        f.duration = (int) (near.getEndTime() - time);
        f.time = time;

        owningThreadId = near.waitingThreadId;
        owningStackId = near.waitingStackId;
        // An open interval stays open after the split, and then the earlier piece is marked
        // flagged.
        duration = duration == Integer.MAX_VALUE ? Integer.MAX_VALUE : duration - f.duration;
        time = near.getEndTime();
        if (duration == Integer.MAX_VALUE)
        {
            f.flagged = true;
        }
        return f;
    }

    @Override
    public String toString()
    {
        return "MonitorEntry{" +
                "type=" + state +
                ", time=" + time +
                ", monitorId=" + monitorId +
                ", classId=" + classId +
                ", duration=" + duration +
                ", waitingThreadId=" + waitingThreadId +
                ", owningThreadId=" + owningThreadId +
                '}';
    }

    @Override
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

        MonitorEntry that = (MonitorEntry) o;

        if (monitorId != that.monitorId)
        {
            return false;
        }
        if (owningThreadId != that.owningThreadId)
        {
            return false;
        }
        if (time != that.time)
        {
            return false;
        }
        if (waitingThreadId != that.waitingThreadId)
        {
            return false;
        }
        return state == that.state;
    }

    @Override
    public int hashCode()
    {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + monitorId;
        result = 31 * result + (int) (waitingThreadId ^ (waitingThreadId >>> 32));
        result = 31 * result + (int) (owningThreadId ^ (owningThreadId >>> 32));
        return result;
    }
}
