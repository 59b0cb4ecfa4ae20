package com.zendeno.core.graph;

import com.zendeno.core.stats.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The values and time stamps of one series of a telemetry data set.
 */
public class SeriesData {

    private final AbstractOverheadPage owner;
    private final Series series;
    private final SampleSet values = new SampleSet();
    private final SampleSet times = new SampleSet();
    private int minVersion;
    private AbstractRouter filter;
    private boolean enabled = true;

    public SeriesData(AbstractOverheadPage owner, Series series) {
        this.owner = owner;
        this.series = series;
    }

    public AbstractOverheadPage getOwner() {
        return owner;
    }

    public Series getSeries() {
        return series;
    }

    public String getSeriesName() {
        return series.getDescription();
    }

    public Color getSeriesColor() {
        return series.getColor();
    }

    /**
     * The samples as arrays; the arrays are copies, so later additions do not change them.
     */
    public synchronized com.zendeno.core.model2.SeriesData getData() {
        int size = values.size();
        int[] t = new int[size];
        int[] v = new int[size];
        System.arraycopy(times.getData(), 0, t, 0, size);
        System.arraycopy(values.getData(), 0, v, 0, size);
        return new com.zendeno.core.model2.SeriesData(size, t, v);
    }

    /**
     * Searches times[0..high] (sorted ascending) for time: its index, or -(insertion point) - 1
     * when absent.
     */
    public static int binarySearch(int[] times, int time, int high) {
        return Arrays.binarySearch(times, 0, high + 1, time);
    }

    /**
     * Appends one sample per time stamp; values beyond the time stamps are dropped.
     */
    public synchronized void addValues(int[] values, int[] times) {
        int count = Math.min(values.length, times.length);
        this.values.add(values, count);
        this.times.add(times, count);
    }

    /**
     * Appends values whose time stamps start at startIndex in times: values[k] is taken at
     * times[startIndex + k]; values past the end of times are dropped.
     */
    public synchronized void addValues(int[] values, int[] times, int startIndex) {
        int count = Math.max(0, Math.min(values.length, times.length - startIndex));
        int[] t = new int[count];
        System.arraycopy(times, startIndex, t, 0, count);
        this.values.add(values, count);
        this.times.add(t, count);
    }

    /**
     * Replaces the samples with values laid out as addValues(values, times, startIndex) takes them.
     */
    public synchronized void load(int[] values, int[] times, int startIndex) {
        reset();
        addValues(values, times, startIndex);
    }

    public SampleSet getValues() {
        return values;
    }

    /**
     * Data older than this version holds no samples of this series.
     */
    public SeriesData setMinVersion(int minVersion) {
        this.minVersion = minVersion;
        return this;
    }

    public void setFilter(AbstractRouter filter) {
        this.filter = filter;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized void reset() {
        values.clear();
        times.clear();
    }

    /**
     * Sample count, then the values, then the time stamps.
     */
    synchronized void save(DataOutput out) throws IOException {
        int size = values.size();
        out.writeInt(size);
        int[] v = values.getData();
        for (int i = 0; i < size; i++) {
            out.writeInt(v[i]);
        }
        int[] t = times.getData();
        for (int i = 0; i < size; i++) {
            out.writeInt(t[i]);
        }
    }

    synchronized void load(DataInput in, int version) throws IOException {
        reset();
        // Data older than the series' minimum version was written without it.
        if (version < minVersion) {
            return;
        }
        int size = in.readInt();
        int[] v = new int[size];
        for (int i = 0; i < size; i++) {
            v[i] = in.readInt();
        }
        int[] t = new int[size];
        for (int i = 0; i < size; i++) {
            t[i] = in.readInt();
        }
        values.add(v, size);
        times.add(t, size);
        enabled = filter == null || filter.accepts(version);
    }

    synchronized void copyFrom(SeriesData other) {
        values.copyFrom(other.values);
        times.copyFrom(other.times);
        enabled = other.enabled;
    }
}
