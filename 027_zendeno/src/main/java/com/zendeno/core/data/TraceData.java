package com.zendeno.core.data;

import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One recorded trace of a telemetry snapshot: its monitor events and the indexes that tie them to
 * the snapshot's samples. read and write keep the same order: events, then indexes.
 */
public class TraceData
{
    private MonitorEvent[] events = new MonitorEvent[0];
    private int[] indexes = new int[0];

    /**
     * Ids go through the cache map, as for the snapshot's samples; equal stacks are shared.
     */
    public void read(DataInput in, LongLongMap cache, int version) throws IOException
    {
        StoreBase scratch = StoreFactory.newList(8);
        Map<StoreBase, StoreBase> stacks = new HashMap<StoreBase, StoreBase>();

        events = new MonitorEvent[in.readInt()];
        for (int i = 0; i < events.length; i++)
        {
            events[i] = new MonitorEvent();
            events[i].readFromInput(in, cache, scratch, stacks, version);
        }

        indexes = new int[in.readInt()];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = in.readInt();
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(events.length);
        for (MonitorEvent e : events)
            e.writeToStream(out);

        out.writeInt(indexes.length);
        for (int index : indexes)
            out.writeInt(index);
    }
}
