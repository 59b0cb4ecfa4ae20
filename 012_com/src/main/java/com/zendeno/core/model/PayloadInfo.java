/*
 * Holds one payload entry read from a DataReader stream as an int id, a short type and a UTF
 * description, in that order; writeTo throws UnsupportedOperationException.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.descriptors.PayloadDescriptor;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class PayloadInfo implements Streamable, PayloadDescriptor
{
    private Integer id;
    private short type;
    private String description;
    
    public void readFrom(DataReader dis) throws IOException
    {
        id = _Integer.valueOf(dis.readInt());
        type = dis.readShort();
        description = dis.readUTF();
    }

    public void writeTo(DataWriter w) throws IOException
    {
        throw new UnsupportedOperationException();
    }
    
    public Integer getId()
    {
        return id;
    }

    /**
     * The short read from the stream is widened to int here.
     */
    public int getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }
    
    public String toString()
    {
        // Id 3, type 1 and description heap give "3: 1, heap".
        return new StringBuffer().append(id.toString()).append(": ").append(type).append(", ").append(description).toString();
    }
}
