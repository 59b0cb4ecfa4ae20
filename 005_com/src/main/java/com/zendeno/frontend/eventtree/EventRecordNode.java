/*
 * Shows one event entry as a leaf of the event tree: the inherited label uses the entry type's
 * name, the entry's total as the count and the type identifier in brackets, and record collection
 * adds just this entry.
 */
package com.zendeno.frontend.eventtree;

import com.zendeno.core.field.accessor.EventEntry;

import java.util.Collection;

/**
 * Tree node for a single event entry.
 */
public class EventRecordNode extends EventNode {

    private final EventEntry eventRecord;

    public EventRecordNode(EventEntry eventRecord) {
        this.eventRecord = eventRecord;
    }

    public EventEntry getEventRecord() {
        return eventRecord;
    }

    @Override
    protected String getEventName() {
        return eventRecord.getType().getName();
    }

    @Override
    protected long getEventCount() {
        return eventRecord.getTotal();
    }

    @Override
    protected String getEventDetail() {
        return eventRecord.getType().getIdentifier();
    }

    @Override
    public void collectRecords(Collection<EventEntry> target) {
        // Leaf step of the recursion that EventTypeNode starts over its children.
        target.add(eventRecord);
    }
}
