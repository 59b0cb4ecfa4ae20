/*
 * A monitor event with a duration and two call-tree node ids, childrenId and parentsId, that
 * CallTree turns back into frame lists. readFrom reads the agent layout. readEntry reads the
 * stored layout across versions, maps ids through methodIdMap and, for old versions, builds tree
 * ids from inline stacks. A duration of Integer.MAX_VALUE marks an event with no known end, which
 * elapsedSince and detachCopy treat specially.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.agent.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * <p>带时长的监视器事件。
 * 除监视器事件的基本数据外，还保存两个调用树节点 id，可借助 {@link CallTree} 还原对应的栈帧路径。</p>
 */
public class TimedNode extends MonitorEntry
{
    private long childrenId;
    private long parentsId;
    private int duration;      // 耗时
    private int count;
    private boolean collapsed;    // 该事件是否被折叠


    public TimedNode()
    {
        // no-op
    }


    public void readFrom(DataReader input) throws IOException
    {
        type = EventKind.fromCode(input.readByte());
        time = input.readLong();
        count = input.readInt();
        classId = input.readId();
        duration = input.readInt();
        waitingThreadId = input.readLong();
        owningThreadId = input.readLong();
        childrenId = input.readId();
        parentsId = input.readId();
    }


    @Override
    public boolean isCollapsed()
    {
        return collapsed;
    }

    @Override
    public long getCount()
    {
        return count;
    }


    public void setDuration(int duration)
    {
        this.duration = duration;
    }


    @Override
    public int getCountValue()
    {
        return count;
    }

    @Override
    public long elapsedSince(long now)
    {
        // Example: an open event at time 1000 queried with now 1500 gives 500; with now 0 or less
        // it gives 0.
        long elapsed;
        if (!isUnknown())
            elapsed = duration;  // 锁事件时长 = 该事件记录的时长
        else if (now > 0)
            elapsed = (int)(now - time);  // 否则锁事件时长 = 给定时间 - 锁事件时间
        else
            elapsed = 0;

        return elapsed;
    }


    @Override
    public long getDuration()
    {
        return duration;
    }

    @Override
    public void writeTo(DataOutput output) throws IOException
    {
        // Uses the same order readEntry expects for version 66 and above: no extra boolean,
        // collapsed present, thread ids unmapped, and node ids as longs.
        output.writeInt(type.getCode());
        output.writeLong(time);
        output.writeInt(count);
        output.writeLong(classId);
        output.writeInt(duration);
        output.writeBoolean(collapsed);
        output.writeLong(waitingThreadId);
        output.writeLong(owningThreadId);
        output.writeLong(childrenId);
        output.writeLong(parentsId);
    }


    @Override
    public boolean isUnknown()
    {
        return duration == Integer.MAX_VALUE;
    }


    @Override
    public List<ObjectLocation> getChildren(CallTree tree)
    {
        return tree.getFramesById(childrenId);
    }

    @Override
    public List<ObjectLocation> getParents(CallTree tree)
    {
        return tree.getFramesById(parentsId);
    }


    // 从 DataInput 中读取该事件，按版本兼容旧格式
    public void readEntry(
            DataInput input,
            MethodIdMap methodIdMap, LongIdSet objectIdsMap, LongArrayList counter, CallTree callTree,
            int version
    ) throws IOException
    {
        if (input == null)
            return;

        type = EventKind.fromCode(input.readInt());
        time = input.readLong();
        // Versions below 38 carry one extra boolean that is read and dropped. collapsed exists
        // only from 37 on, so version 37 has both.
        if (version < 38)
            input.readBoolean();
        count = input.readInt();
        classId = methodIdMap.map(input.readLong());
        duration = input.readInt();
        if (version >= 37)
            collapsed = input.readBoolean();

        waitingThreadId = input.readLong();
        owningThreadId = input.readLong();
        if (version < 66)
        {
            waitingThreadId = methodIdMap.map(waitingThreadId);
            owningThreadId = methodIdMap.map(owningThreadId);
        }
        if (version >= 52) {
            childrenId = methodIdMap.map(input.readLong());
            parentsId = methodIdMap.map(input.readLong());
        } else {
            // Both stacks share the counter list, and readStack clears it, so idFor must consume
            // the first stack before the second is read.
            childrenId = callTree.idFor(readStack(input, methodIdMap, counter), objectIdsMap);
            parentsId = callTree.idFor(readStack(input, methodIdMap, counter), objectIdsMap);
        }
    }


    // 从 DataInput 中读取栈帧数据
    private LongArrayList readStack(DataInput input, MethodIdMap methodIdMap, LongArrayList co) throws IOException {
        // A stack is an int depth followed by that many method ids, each mapped before it is
        // stored.
        co.clear();
        int count = input.readInt();    // 先读出栈深度
        for (int i = 0; i < count; i++) {
            long methodId = methodIdMap.map(input.readLong());    // 然后挨个把 methodId 读出来
            co.add(methodId);
        }
        return co;
    }


    public ProfileEvent detachCopy(ProfileEvent except)
    {
        // Splits this event at except's end time. The copy covers the part up to that time, and
        // this event keeps the rest. This event takes its owning thread from except's waiting
        // thread and its parents id from except's children id.
        TimedNode result = new TimedNode();
        result.type = type;
        result.count = count;
        result.classId = classId;
        result.waitingThreadId = waitingThreadId;
        result.childrenId = childrenId;
        result.owningThreadId = owningThreadId;
        result.parentsId = parentsId;
        // Example: time 100, duration 50, and except ending at 120 give a copy of duration 20 at
        // time 100. This event becomes time 120 with duration 30.
        result.duration = (int)(except.getEndTime() - time);
        result.time = time;

        TimedNode exceptTx = (TimedNode)except;
        owningThreadId = exceptTx.waitingThreadId;
        parentsId = exceptTx.childrenId;

        // An open event stays open after the split, and its detached part is marked collapsed.
        // except must be a TimedNode, or the cast fails.
        boolean wasUnknown = isUnknown();
        duration = wasUnknown ? Integer.MAX_VALUE : duration - result.duration;
        time = except.getEndTime();

        if (wasUnknown)
            result.collapsed = true;

        return result;
    }

}
