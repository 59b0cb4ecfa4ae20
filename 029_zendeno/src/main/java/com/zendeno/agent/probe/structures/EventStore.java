package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EntryEvent;

/**
 * Store of the recorded events of one probe, read back in insertion order with a cursor.
 */
public interface EventStore {

    void add(EntryEvent event);

    /**
     * Drops the events of the control object with the given id.
     */
    void removeId(int controlObjectId);

    /**
     * An empty store of the same kind and capacity.
     */
    EventStore createEmpty();

    Cursor cursor();

    interface Cursor {
        boolean hasNext();

        BaseProbeEvent next();
    }
}
