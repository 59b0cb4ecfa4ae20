/*
 * A placeholder event tree node with no label, no events, an empty type name and a zero count, so
 * collecting from it adds nothing.
 */
package com.zendeno.frontend.k.eventnode;

import com.zendeno.core.gc.reader.EventRecord;

import java.util.Collection;

public class EmptyEventNode extends EventTypeNode
{
    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public void collectEvents(Collection<EventRecord> target)
    {
    }

    @Override
    protected String getTypeName()
    {
        return "";
    }

    @Override
    protected long getEventCount()
    {
        return 0;
    }
}
