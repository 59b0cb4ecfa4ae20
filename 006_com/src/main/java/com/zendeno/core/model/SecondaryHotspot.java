/*
 * Hotspot variant listed under a primary hotspot. It carries an extra int type and uses the same
 * larger-value-first ordering.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.api.platform.structures.ProfilingValue;

import java.io.IOException;

/**
 * A node in the list of hot spots
 */
public class SecondaryHotspot extends Hotspot
{
    private int type;


    public int getType()
    {
        return type;
    }

    protected void readHeader(DataReader reader, NodeRegistry context) throws IOException
    {
        // The type int precedes the common header on the wire, so it must be read before
        // super.readHeader.
        type = reader.readInt();
        super.readHeader(reader, context);
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("SecondaryHotspot{");
        sb.append("type=").append(type);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }


    public int compareTo(Object o)
    {
        return super.compareValues((ProfilingValue) o);
    }
}
