/*
 * A profiling hotspot that holds a probe kind, a hit count, an adjusted count, an accumulated
 * value, optional secondary hotspots and a call-tree pair. Instances are filled from a stream
 * through readFrom, because the ProfileSerializable read and write methods throw. readFrom reads
 * the hotspot's own values and then any number of flagged secondary entries, which are subclass
 * instances with an extra leading type int. Hotspots sort by value, largest first.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.analysis.BaseConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Hotspot implements ProfileSerializable, ProfilingValue {
    private ProbeDescriptor kind;
    private int count;
    /**
     * Counts only the additions with a positive delta. It equals count after construction, and
     * after reading a stream that carries no separate adjusted count.
     */
    private int adjustedCount;
    private long value;
    private List<SecondaryHotspot> secondaryHotspots;
    private CallTreePair treePair;

    public Hotspot() {
    }

    public Hotspot(ProbeDescriptor kind, int count, long value, CallTreePair treePair) {
        this.kind = kind;
        this.count = count;
        this.adjustedCount = count;
        this.value = value;
        this.treePair = treePair;
    }

    /**
     * Every call adds to count, but only a positive delta adds to adjustedCount. For example,
     * starting from count 3, adjusted 3 and value 100, addValue(0) gives 4, 3, 100, and then
     * addValue(-5) gives 5, 3, 95.
     */
    public void addValue(long delta) {
        ++this.count;
        if (delta > 0) {
            ++this.adjustedCount;
        }
        this.value += delta;
    }

    @Override
    public void read(DataReader dataReader, int n) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads this hotspot's own values first, then loops on a boolean that comes before each
     * secondary entry. The list is created only when the first entry arrives, so a stream with
     * just a false flag leaves it null and getSecondaryHotspots returns an empty list.
     */
    public void readFrom(DataReader dataReader, BaseConnection baseConnection, boolean hasAdjustedCount) throws IOException {
        this.readValues(dataReader, baseConnection, hasAdjustedCount);
        while (dataReader.readBoolean()) {
            if (this.secondaryHotspots == null) {
                this.secondaryHotspots = new ArrayList<SecondaryHotspot>();
            }
            SecondaryHotspot secondaryHotspot = new SecondaryHotspot();
            secondaryHotspot.readValues(dataReader, baseConnection, hasAdjustedCount);
            this.secondaryHotspots.add(secondaryHotspot);
        }
    }

    /**
     * Field order is a probe id int (resolved through the connection), a count int, an adjusted
     * count int only when hasAdjustedCount is set, and then a long value.
     */
    protected void readValues(DataReader dataReader, BaseConnection baseConnection, boolean hasAdjustedCount) throws IOException {
        this.kind = baseConnection.getProbeDescriptor(dataReader.readInt());
        this.count = dataReader.readInt();
        if (hasAdjustedCount) {
            this.adjustedCount = dataReader.readInt();
        } else {
            this.adjustedCount = this.count;
        }
        this.value = dataReader.readLong();
    }

    @Override
    public void write(AgentDataOutput agentDataOutput, int n) throws IOException {
        throw new UnsupportedOperationException();
    }

    public CallTreePair getTreePair() {
        return this.treePair;
    }

    public void setTreePair(CallTreePair treePair) {
        this.treePair = treePair;
    }

    public ProbeDescriptor getKind() {
        return this.kind;
    }

    /**
     * Returns the probe kind's id, not a count.
     */
    public int getPrimaryCountValue() {
        return this.kind.getId();
    }

    public List<SecondaryHotspot> getSecondaryHotspots() {
        return this.secondaryHotspots == null ? Collections.emptyList() : this.secondaryHotspots;
    }

    public int getAdjustedCount() {
        return this.adjustedCount;
    }

    public long getTotalValue() {
        return this.value;
    }

    @Override
    public Descriptor getDescriptor(final Connection connection) {
        // The returned descriptor reads the name from kind each time it is asked, so it follows
        // later changes to kind; the connection is not used.
        return () -> this.kind.getName();
    }

    @Override
    public short getLineNumber() {
        return 0;
    }

    @Override
    public long getValue() {
        return this.getTotalValue();
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public String toString() {
        return this.kind + ": " + this.value + ", " + this.count;
    }

    /**
     * The arguments are reversed so that larger values sort first. For example, this value 10
     * against another value 20 gives a positive result, which places this hotspot after the other
     * one.
     */
    public int compareValue(ProfilingValue profilingValue) {
        return Long.compare(profilingValue.getValue(), this.getValue());
    }

    @Override
    public int compareTo(Object object) {
        // The cast throws ClassCastException when the argument is not a ProfilingValue.
        return this.compareValue((ProfilingValue)object);
    }

    public static class SecondaryHotspot
            extends Hotspot {
        private int type;

        public int getType() {
            return this.type;
        }

        @Override
        protected void readValues(DataReader dataReader, BaseConnection baseConnection, boolean hasAdjustedCount) throws IOException {
            // The type int comes before the base fields in the stream, so it must be read before
            // calling super.
            this.type = dataReader.readInt();
            super.readValues(dataReader, baseConnection, hasAdjustedCount);
        }

        @Override
        public String toString() {
            return "SecondaryHotspot{type=" + this.type + "} " + super.toString();
        }

        @Override
        public int compareTo(Object object) {
            return super.compareValue((ProfilingValue)object);
        }
    }
}
