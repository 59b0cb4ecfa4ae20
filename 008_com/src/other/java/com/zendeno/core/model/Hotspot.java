/*
 * Holds a hotspot read from profiler data: a descriptor index resolved through a registry, a count
 * and a long value, plus an optional list of secondary hotspots. readHotspots is the entry point
 * for reading, and the plain read and write both throw. compareTo orders hotspots by value,
 * largest first. The descriptor is exposed both as the registry entry and, through a server
 * connection, as an API descriptor.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorRegistry;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.connection.ServerConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Hotspot implements ResponseVisitor, ProfilingValue {

    private Descriptor descriptor;
    private int count;
    private long value;
    /**
     * Stays null until the first secondary entry is read, so hotspots without secondaries allocate
     * no list. getSecondaryHotspots hides the null behind an empty list.
     */
    private List<SecondaryHotspot> secondaryHotspots;

    public Hotspot() {
    }

    /** Don't use this method to deserialize objects of this type! */
    @Override
    public void read(ProfilerDataInput in) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the primary fields, then secondary entries, each preceded by a true boolean. A false
     * boolean ends the list, so the stream runs: fields, true, entry, true, entry, false.
     */
    public void readHotspots(ProfilerDataInput in, DescriptorRegistry descriptorLookup) throws IOException {
        readFields(in, descriptorLookup);

        while (in.readBoolean()) {
            if (secondaryHotspots == null)
                secondaryHotspots = new ArrayList<SecondaryHotspot>();
            SecondaryHotspot hotspot = new SecondaryHotspot();
            // Only readFields is called on each secondary, never readHotspots, so secondaries
            // never get nested lists of their own.
            hotspot.readFields(in, descriptorLookup);
            secondaryHotspots.add(hotspot);
        }
    }

    /**
     * Field order is the descriptor index as an int, the count as an int and the value as a long.
     * The index is looked up in the registry at read time, so the registry must already hold it.
     */
    protected void readFields(ProfilerDataInput in, DescriptorRegistry lookup) throws IOException {
        descriptor = lookup.getDescriptor(in.readInt());
        count = in.readInt();
        value = in.readLong();
    }

    @Override
    public void write(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Descriptor getDescriptorEntry() {
        return descriptor;
    }

    public Integer getDescriptorId() {
        return descriptor.getId();
    }

    public List<SecondaryHotspot> getSecondaryHotspots() {
        return secondaryHotspots == null ? Collections.<SecondaryHotspot>emptyList() : secondaryHotspots;
    }

    @Override
    public com.zendeno.api.platform.descriptors.Descriptor getDescriptor(Connection connection) {
        // Casts the given connection to ServerConnection, so any other implementation causes a
        // ClassCastException.
        return ((ServerConnection)connection).stringDescriptor(descriptor.getId());
    }

    @Override
    public short getLineNumber() {
        return 0;
    }

    @Override
    public long getValue() {
        return getRawValue();
    }

    @Override
    public int getCount() {
        return count;
    }

    public long getRawValue() {
        return value;
    }

    @Override
    public String toString() {
        return descriptor + ": " + value + ", " + count;
    }

    @Override
    public int compareTo(Object other) {
        long otherValue = ((ProfilingValue) other).getValue();
        // The comparison is reversed: for values 900 and 300, the 900 hotspot compares as -1, so a
        // sorted list puts the largest value first. The other object must be a ProfilingValue.
        return getValue() < otherValue ? 1 : getValue() > otherValue ? -1 : 0;
    }

    /* A secondary hotspot reads an additional type field before the common hotspot fields. */
    public static class SecondaryHotspot extends Hotspot {
        private int type;

        public int getType() {
            return type;
        }

        @Override
        protected void readFields(ProfilerDataInput in, DescriptorRegistry lookup) throws IOException {
            // Reading the type before calling super fixes each secondary entry's layout as type,
            // descriptor index, count, value.
            type = in.readInt();
            super.readFields(in, lookup);
        }

        @Override
        public String toString() {
            return "SecondaryHotspot{" +
                    "type=" + type +
                    "} " + super.toString();
        }
    }
}
