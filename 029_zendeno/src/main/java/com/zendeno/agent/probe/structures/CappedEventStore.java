package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EntryEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Event store that keeps at most cap events; once full, each new event drops the oldest one.
 */
public class CappedEventStore implements EventStore {

    private final int cap;
    private final LinkedList events = new LinkedList();

    public CappedEventStore(int cap) {
        this.cap = cap;
    }

    public synchronized void add(EntryEvent event) {
        events.addLast(event);
        while (events.size() > cap) {
            events.removeFirst();
        }
    }

    public synchronized void removeId(int controlObjectId) {
        events.removeIf(e -> ((EntryEvent) e).getControlObjectId() == controlObjectId);
    }

    public EventStore createEmpty() {
        return new CappedEventStore(cap);
    }

    /**
     * The cursor runs over a copy, so events added meanwhile do not disturb it.
     */
    public Cursor cursor() {
        final List copy;
        synchronized (this) {
            copy = new ArrayList(events);
        }
        return new Cursor() {
            private int index;

            public boolean hasNext() {
                return index < copy.size();
            }

            public BaseProbeEvent next() {
                return (BaseProbeEvent) copy.get(index++);
            }
        };
    }
}
