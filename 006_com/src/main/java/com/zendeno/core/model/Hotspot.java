/*
 * Represents one hotspot row decoded from the agent: a probe looked up by id in a NodeRegistry, a
 * call count, a value, and optional secondary hotspots. read decodes the header, then a
 * boolean-prefixed run of SecondaryHotspot headers. The version-number read and write both throw,
 * so only the registry overload can be used. Ordering puts larger values first, and a call tree
 * can be attached afterwards with setCallTree.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.descriptors.AgentConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node in the list of hotspots
 */
public class Hotspot implements Message, ProfilingValue
{
    private ProbeDescriptor probe;
    private int count;
    private long value;
    /**
     * Stays null when no secondary entries were read; getSecondaryHotspots then returns an empty
     * list.
     */
    private List secondaryHotspots;
    private ThreadSnapshot callTree;

    public void read(DataReader reader, int clientVersionNumber) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void read(DataReader reader, NodeRegistry context) throws IOException
    {
        readHeader(reader, context);
        while (reader.readBoolean())
        {
            if (secondaryHotspots == null)
            {
                secondaryHotspots = new ArrayList();
            }
            SecondaryHotspot secondaryHotspot = new SecondaryHotspot();
            // Only the header is read for a secondary entry, so secondary entries never carry
            // nested secondaries.
            secondaryHotspot.readHeader(reader, context);
            secondaryHotspots.add(secondaryHotspot);
        }
    }

    /**
     * Header layout is an int probe id, an int count and a long value. Subclasses may read extra
     * fields before calling this.
     */
    protected void readHeader(DataReader reader, NodeRegistry context) throws IOException
    {
        int probeId = reader.readInt();
        probe = context.getNode(probeId);
        count = reader.readInt();
        value = reader.readLong();
    }

    public void write(DataWriter writer, int clientVersionNumber) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public ThreadSnapshot getCallTree()
    {
        return callTree;
    }

    public void setCallTree(ThreadSnapshot tree)
    {
        this.callTree = tree;
    }

    public ProbeDescriptor getProbe()
    {
        return probe;
    }

    public Integer getProbeId()
    {
        // Throws NullPointerException if called before read has set the probe.
        return (probe.getId());
    }

    public List getSecondaryHotspots()
    {
        return (secondaryHotspots == null ? Collections.emptyList()
                : secondaryHotspots);
    }

    public Descriptor getDescriptor(Connection connection)
    {
        // Assumes the connection is an AgentConnection; any other kind fails the cast.
        return ((AgentConnection)connection).getDescriptor(probe.getId());
    }

    public short getLineNumber()
    {
        return 0;
    }

    public long getValue()
    {
        return (getTotalValue());
    }

    public int getCount()
    {
        return count;
    }

    public long getTotalValue()
    {
        return value;
    }

    public String toString()
    {
        return (probe + ": " + value + ", " + count);
    }


    public int compareValues(ProfilingValue other)
    {
        long otherValue = other.getValue();
        // Reversed order so that larger values sort first; for example, 500 against 200 gives -1.
        return getValue() < otherValue ? 1 : getValue() > otherValue ? -1 : 0;
    }

    public int compareTo(Object o)
    {
        return compareValues((ProfilingValue) o);
    }
}
