/*
 * Probe tracker metric with one series per value name plus a trailing total, whose unit follows
 * the probe value type: times in microseconds, throughput in bytes, anything else plain. Names and
 * type travel ahead of the tracker name and series data, and read restores them before the base
 * read fills the entries.
 */
package com.zendeno.core.statistics2;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.statistics.SeriesColors;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeValueStatistics extends TrackerStatistics {

    private String[] names;
    private ProbeValueType type;

    public ProbeValueStatistics(SnapshotSource host) {
        super(host);
    }

    @Override
    public MetricKind getKind() {
        return MetricKind.CONTROL_OBJECTS;
    }

    /**
     * Names and type are set before initialize, since createSeries reads the names.
     */
    public ProbeValueStatistics(SnapshotSource host, String name, String[] names, ProbeValueType type) {
        super(host, name);
        this.names = names;
        this.type = type;
        initialize();
    }

    @Override
    public SeriesType getSeries() {
        // Returns the entry under key 0, the first named item; with no names the total takes index
        // 0 and is returned instead.
        return getEntries().get(0).getSeriesType();
    }

    @Override
    protected void createSeries() {
        // Item i gets sort index i and color i, and the total follows with index and color
        // names.length, so names {"a","b"} give keys 0 and 1 and a selected total under key 2.
        for (int i = 0; i < names.length; i++) {
            addEntry(new SeriesEntry(this, new ProbeValueItem(names[i], SeriesColors.colorFor(i), i)));
        }

        addSelected(new SeriesEntry(this, new ProbeValueItem("Total", SeriesColors.colorFor(names.length), names.length)));
    }

    @Override
    public Unit getUnit() {
        if (type == ProbeValueType.TIMES) {
            return Unit.MICROSECONDS;
        }
        if (type == ProbeValueType.THROUGHPUT) {
            return Unit.BYTES;
        }
        return Unit.PLAIN;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Layout: the type as an int, the name count, each name, then the tracker name and the
        // series.
        out.writeInt(TrackingInfo.getValueTypeIntValue(type));
        out.writeInt(names.length);
        for (String name : names) {
            out.writeUTF(name);
        }
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int jvmtiVersion) throws IOException {
        type = TrackingInfo.getValueTypeFromIntValue(in.readInt());
        int count = in.readInt();
        // A negative count is rejected before any name is read; zero yields an empty array.
        if (count < 0) {
            throw new IOException("Invalid name count: " + count);
        }
        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            nameList.add(in.readUTF());
        }
        names = nameList.toArray(new String[0]);
        return super.read(in, jvmtiVersion);
    }

    /**
     * Series type for one named value; label, key and toString all return the name.
     */
    public static class ProbeValueItem implements SeriesType {

        private String name;
        private Color color;
        private Integer id;

        public ProbeValueItem(String name, Color color, Integer id) {
            this.name = name;
            this.color = color;
            this.id = id;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getLabel() {
            return name;
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public Integer getSortIndex() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
