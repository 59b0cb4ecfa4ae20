package com.zendeno.core.model;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.data.MonitorEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The monitor events a connection's snapshot keeps next to its call tree: a count, then the events.
 * Stored ids are mapped through the remapper while reading; equal stacks of one read are shared.
 */
public class SnapshotState {
    private final List<MonitorEvent> events = new ArrayList<MonitorEvent>();

    /**
     * Read events are added to those already held.
     */
    public synchronized void read(DataInput in, final Long2LongMap remapper, int version) throws IOException {
        int count = in.readInt();
        LongLongMap ids = new LongLongMap() {
            @Override
            public long get(long key) {
                return remapper.get(key);
            }
        };
        // One scratch stack and one map serve every event of this read.
        StoreBase scratch = StoreFactory.newList(8);
        Map<StoreBase, StoreBase> stacks = new HashMap<StoreBase, StoreBase>();
        for (int i = 0; i < count; i++) {
            MonitorEvent event = new MonitorEvent();
            event.readFromInput(in, ids, scratch, stacks, version);
            events.add(event);
        }
    }

    public synchronized void write(DataOutput out) throws IOException {
        out.writeInt(events.size());
        for (MonitorEvent event : events) {
            event.writeToStream(out);
        }
    }
}
