package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.comm.SnapshotReader;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.telemetry.StatisticSource;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One telemetry group of a probe: a series (recorder) per telemetry descriptor of the group, keyed
 * by its position 0 to n-1. Stacked groups draw their series on top of each other. The data comes
 * from the probe telemetry response or from a snapshot, not from the session status.
 */
public class Event extends AbstractStatistic {

    private static final Color[] COLORS = {
        new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 200, 0),
        new Color(255, 0, 255), new Color(0, 255, 255), new Color(128, 128, 128), new Color(128, 0, 0)
    };

    private final List telemetries;
    private final boolean stacked;
    private final SnapshotReader reader;

    public Event(List telemetries, boolean stacked, SnapshotReader reader) {
        super(StatisticSource.getInstance(), StatisticType.PROBE_TELEMETRY);
        this.telemetries = telemetries == null ? Collections.EMPTY_LIST : new ArrayList(telemetries);
        this.stacked = stacked;
        this.reader = reader;
        // The series need the descriptors, which the base constructor cannot see yet.
        reload();
    }

    /**
     * Reads a group written by writeTo: the stacked flag, the descriptors and the samples of each
     * series.
     */
    public static Event read(DataInput in, int version, SnapshotReader reader) throws IOException {
        boolean stacked = in.readBoolean();
        int count = in.readInt();
        List telemetries = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            telemetries.add(TelemetryDescriptor.read(in, version));
        }
        Event event = new Event(telemetries, stacked, reader);
        event.load(in, version);
        return event;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeBoolean(stacked);
        out.writeInt(telemetries.size());
        for (Iterator it = telemetries.iterator(); it.hasNext();) {
            ((TelemetryDescriptor) it.next()).write(out);
        }
        save(out);
    }

    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    /**
     * The series of this group by their position in the group (Integer 0 to n-1).
     */
    public LinkedHashMap getRecorders() {
        return getSeriesMap();
    }

    public List getTelemetries() {
        return telemetries;
    }

    public boolean isStacked() {
        return stacked;
    }

    public SnapshotReader getReader() {
        return reader;
    }

    @Override
    public Series getDefaultSeries() {
        SeriesData first = getSeriesData(0);
        return first == null ? null : first.getSeries();
    }

    private SeriesData getSeriesData(int index) {
        return (SeriesData) getSeriesMap().get(Integer.valueOf(index));
    }

    @Override
    protected void initSeries() {
        if (telemetries == null) {
            return;
        }
        for (int i = 0; i < telemetries.size(); i++) {
            TelemetryDescriptor telemetry = (TelemetryDescriptor) telemetries.get(i);
            addSeries(new SeriesData(this, new SimpleSeries(telemetry.getName(), COLORS[i % COLORS.length],
                    Integer.valueOf(i))));
        }
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        // Probe telemetries are not part of the session status.
    }
}
