/*
 * Wraps one event record as a tree leaf: the record's type name, count and type identifier feed
 * the shared label builder, and collecting adds just that record.
 */
package com.zendeno.frontend.k.eventnode;

import com.zendeno.core.gc.reader.EventRecord;

import java.util.Collection;

public class EventNode extends EventTypeNode
{
    private final EventRecord event;

    /**
     * The label methods dereference the record, so a null record fails as soon as the label is
     * built.
     */
    public EventNode(EventRecord event)
    {
        this.event = event;
    }

    public EventRecord getEvent()
    {
        return event;
    }

    @Override
    protected String getTypeName()
    {
        return event.getType().getName();
    }

    @Override
    protected long getEventCount()
    {
        return event.getCount();
    }

    @Override
    protected String getDetail()
    {
        return event.getType().getIdentifier();
    }

    @Override
    public void collectEvents(Collection<EventRecord> target)
    {
        target.add(event);
    }
}
