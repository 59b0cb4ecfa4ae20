/*
 * Wraps one HeapItem as an ObjectReadable whose read and write both throw
 * UnsupportedOperationException, so the item is reachable only through getItem.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.HeapItem;

import java.io.IOException;

public class SingleItemMessage implements ObjectReadable
{

    /**
     * Not final but has no setter, so it keeps the constructor value.
     */
    private HeapItem item;

    public SingleItemMessage(HeapItem item)
    {
        this.item = item;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public HeapItem getItem()
    {
        return item;
    }
}
