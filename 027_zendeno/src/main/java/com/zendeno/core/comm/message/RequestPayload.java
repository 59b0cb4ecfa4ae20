package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.data.HeapItemDump;

import java.io.IOException;

/**
 * Asks the agent for the primitive values of one heap object; the reply is a ResponseValues for
 * the same object id.
 */
public class RequestPayload implements Streamable
{
    private long objectId;

    public RequestPayload(HeapItemDump object)
    {
        this.objectId = object.getObjectId();
    }

    public void readFrom(DataReader in) throws IOException
    {
        objectId = in.readLong();
    }

    public void writeTo(DataWriter out) throws IOException
    {
        out.writeLong(objectId);
    }
}
