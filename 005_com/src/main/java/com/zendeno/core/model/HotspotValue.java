/*
 * Holds one hotspot read from an agent event: a probe location, a call count and a summed value,
 * plus any secondary hotspots that follow it in the stream. readFrom reads the header through the
 * overridable readHeader, then reads one secondary entry for each true boolean flag.
 * SecondaryHotspotValue overrides readHeader to read its type int first. The generic read and
 * write methods are not supported, so instances come from readFrom or the constructor, and
 * accumulate can add further counts. Ordering goes through compareValue, which puts larger values
 * first.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.client.ClientBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hotspot with its location, call count and total value, and optional secondary hotspots.
 */
public class HotspotValue implements ObjectReadable, ProfilingValue
{
    /**
     * Secondary hotspot entry - looks like a hotspot itself, but has an additional type id
     */
    public static class SecondaryHotspotValue extends HotspotValue
    {
        private int _eventType;

        /**
         * @return type
         */
        public int getType()
        {
            return _eventType;
        }

        /**
         * @param in
         * @param context
         */
        @Override
        protected void readHeader(AgentEvent in, ClientBase context)
                throws IOException
        {
            // The type int comes before the shared header fields in the stream, so it must be read
            // before delegating to super.
            _eventType = in.readInt();

            super.readHeader(in, context);
        }

        @Override
        public String toString()
        {
            return "SecondaryHotspot{type=" + _eventType + "} " + super.toString();
        }

        /**
         * Secondary hotspots are compared by value like regular hotspots
         */
        @Override
        public int compareTo(Object toCompare)
        {
            // Ignores the type, so two secondary hotspots of different types with equal values
            // compare as 0.
            return super.compareValue((ProfilingValue) toCompare);
        }
    }

    /**
     * Created by readFrom on the first secondary entry; it stays null when none follow.
     */
    private List<SecondaryHotspotValue> secondaryHotspots;

    private ProbeDescriptor location;
    private int count;
    private long totalValue;
    private SourceInfo source;

    /**
     * Default constructor - fields are set by the reading method
     */
    public HotspotValue()
    {}

    public HotspotValue(ProbeDescriptor location, int count, long sumValue, SourceInfo _source)
    {
        this.location = location;
        this.count = count;
        totalValue = sumValue;
        source = _source;
    }

    public void accumulate(int moreCount, long valueDiff)
    {
        count += moreCount;
        totalValue += valueDiff;
    }

    @Override
    public void read(AgentEvent in, int packetDur) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void readFrom(AgentEvent in, ClientBase context) throws IOException
    {
        readHeader(in, context);

        // Each secondary entry is preceded by a true flag and the list ends at the first false, so
        // a hotspot without secondaries costs one boolean.
        while (in.readBoolean())
        {
            if (secondaryHotspots == null)
                secondaryHotspots = new ArrayList<SecondaryHotspotValue>();

            SecondaryHotspotValue secHotspot = new SecondaryHotspotValue();

            // This calls the overridden readHeader, so it reads the entry's type before its
            // location, count and value.
            secHotspot.readHeader(in, context);

            secondaryHotspots.add(secHotspot);
        }
    }

    /**
     * Reads the location, count and total value; also used for secondary hotspot entries
     */
    protected void readHeader(AgentEvent in, ClientBase context) throws IOException
    {
        // The stream carries an int id, and the client context turns it into the probe descriptor.
        location = context.getNode(in.readInt());

        count = in.readInt();
        totalValue = in.readLong();
    }

    @Override
    public void write(DataCursor _arg, int i) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public SourceInfo getSource()
    {
        return source;
    }

    public void setSource(SourceInfo _source)
    {
        source = _source;
    }

    public ProbeDescriptor getLocation()
    {
        return location;
    }

    public int getLocationId()
    {
        return location.getId();
    }

    public List<SecondaryHotspotValue> getSecondaryHotspots()
    {
        // Returns an empty list rather than null when no secondary hotspots were read.
        return secondaryHotspots == null ? Collections.emptyList() : secondaryHotspots;
    }

    @Override
    public Descriptor getDescriptor(Connection context)
    {
        // The returned descriptor looks up the location's name each time it is asked, not once
        // here.
        return () -> location.getName();
    }

    @Override
    public short getLineNumber() // not applicable for hotspots
    {
        return 0;
    }

    @Override
    public long getValue()
    {
        return this.getTotalValue(); // interface implementation
    }

    @Override
    public int getCount()
    {
        return count;
    }

    public long getTotalValue()
    {
        return totalValue;
    }

    @Override
    public String toString()
    {
        return location + ": " + totalValue + ", " + count;
    }

    /**
     * Sorts hotspots by descending value
     * @param _sv
     * @return
     */
    public int compareValue(ProfilingValue _sv)
    {
        // The arguments are swapped to get descending order: with this value 10 and the other 20
        // the result is positive, so this hotspot sorts after the larger one.
        return Long.compare(_sv.getValue(), this.getValue());
    }

    @Override
    public int compareTo(Object o)
    {
        return this.compareValue((ProfilingValue) o);
    }

}
