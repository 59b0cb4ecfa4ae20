/*
 * Root request type. It holds a mutable integer type and implements ObjectReadable with read and
 * write both throwing UnsupportedOperationException, so a request can be serialized only if its
 * subclass overrides write.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class Query implements ObjectReadable
{

    private int type;

    public Query(int type)
    {
        this.type = type;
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

    public int getType()
    {
        return type;
    }

    /**
     * Lets the type be replaced after construction; subclasses never read it in their own write
     * methods.
     */
    public void setType(int type)
    {
        this.type = type;
    }
}
