/*
 * Holds one user-defined telemetry made of several named lines, each kept as its own series.
 * applyData matches each series to the snapshot's telemetry descriptors by a combined
 * telemetry-and-line name, appends the values found, and records any per-line error. Errors go
 * into two maps: recordedSamples is serialized by write, while takeSample drains pendingSamples
 * one entry at a time. read and copyFrom restore the fields before the superclass rebuilds the
 * series from names.
 */
package com.zendeno.core.metrics;

import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.agent.sampler.Telemetry2;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.snapshot.ProfilingData2.ErrorInfo;
import com.zendeno.core.snapshot.ProfilingData2.TelemetryInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomTelemetry extends MetricBase {
    public static final int PERCENT = 100;

    private String telemetryName;
    private Unit unit;
    private double scale;
    private List<String> names;

    /**
     * Uses the constructor that builds no series; read then fills the fields and, through
     * MetricBase.read, creates the series.
     */
    public static CustomTelemetry readCustom(ClassLoadObserver classLoadObserver, DataInput in, int version)
            throws IOException {
        CustomTelemetry result = new CustomTelemetry(classLoadObserver);
        result.read(in, version);

        return result;
    }

    private Map<String, ErrorInfo> pendingSamples = new HashMap<>();
    private Map<String, ErrorInfo> recordedSamples = new HashMap<>();

    /**
     * scale is 100 times ten to the power of ignoredDigits, so ignoredDigits 2 gives 10000 and 0
     * gives 100.
     */
    public CustomTelemetry(ClassLoadObserver classLoadObserver, String name, Unit unit, int ignoredDigits,
            List<String> names) {
        this(classLoadObserver);
        this.telemetryName = name;
        this.unit = unit;
        this.scale = 100 * Math.pow(10, ignoredDigits);
        this.names = names;

        refresh();
    }

    protected CustomTelemetry(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver, ComparisonType.CUSTOM_TELEMETRY);
    }

    /**
     * MetricBase's constructor would call createSeries before names is assigned, and createSeries
     * dereferences names, so refresh at construction is turned off here.
     */
    @Override
    protected boolean isRefreshedOnConstruct() {
        return false;
    }

    /**
     * Returns the pending error for the line and removes it, so each error is handed out once and
     * a second call gives null. It is synchronized on this, like profilingDataAvailable, so it
     * cannot interleave with applyData.
     */
    public synchronized ErrorInfo takeSample(String seriesName) {
        try {
            return pendingSamples.get(seriesName);
        } finally {
            pendingSamples.remove(seriesName);
        }
    }

    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public boolean isCumulative() {
        return true;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public String getDisplayName() {
        return telemetryName;
    }

    public void setName(String telemetryName) {
        this.telemetryName = telemetryName;
    }

    /**
     * Pairs series with labels in order and stops when either runs out; a skipped series consumes
     * no label. The cast assumes each non-skipped series wraps a SeriesLabel, as createSeries
     * builds them.
     */
    public void setLabels(List<String> labels) {
        final Iterator<MetricSeries> seriesIterator = seriesIterator();
        final Iterator<String> labelIterator = labels.iterator();
        while (seriesIterator.hasNext() && labelIterator.hasNext()) {
            final MetricSeries series = seriesIterator.next();
            if (isSkipped(series)) {
                continue;
            }

            final String label = labelIterator.next();
            ((SeriesLabel) series.getSeries()).setName(label);
            series.setName(label);
        }
    }

    /**
     * Hook for subclasses to exclude series from labeling and value lookup; here no series is
     * skipped.
     */
    protected boolean isSkipped(MetricSeries series) {
        return false;
    }

    @Override
    public Series getPrimarySeries() {
        return null;
    }

    @Override
    protected void createSeries() {
        for (int i = 0; i < names.size(); i++) {
            addSeries(new MetricSeries(this, new SeriesLabel(i, names.get(i))));
        }
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
        final Iterator<MetricSeries> seriesIterator = seriesIterator();
        while (seriesIterator.hasNext()) {
            final MetricSeries series = seriesIterator.next();
            if (isSkipped(series)) {
                continue;
            }

            String seriesName = series.getName();
            // Descriptors are matched by this combined name, so renaming a series through
            // setLabels changes which descriptor it matches.
            final String lineName = Telemetry2.joinNameAndLine(telemetryName, seriesName);
            final long[] values = findValues(profilingData, lineName);
            if (values != null) {
                addValues(values, series, profilingData);
            }

            final ErrorInfo error = profilingData.getError(lineName);
            if (error != null) {
                recordedSamples.put(seriesName, error);
                pendingSamples.put(seriesName, error);
            }
        }
    }

    protected void addValues(long[] values, MetricSeries series, ProfilingData2 profilingData) {
        series.addValues(values, profilingData.getThreadIds());
    }

    /**
     * Looks first in the extra descriptor list with the long series, unscaled. Only if that finds
     * nothing does it look in the second list with the extra long series, multiplied by 100, so a
     * raw 7 there becomes 700.
     */
    protected long[] findValues(ProfilingData2 profilingData, String lineName) {
        final long[] doubles = findByName(lineName, profilingData.getTelemetryInfosExtra(),
                profilingData.getLongSeries(), 1);
        if (doubles != null) {
            return doubles;
        }

        return findByName(lineName, profilingData.getTelemetryInfosSecond(), profilingData.getLongSeriesExtra(),
                PERCENT);
    }

    private long[] findByName(String lineName, List<TelemetryInfo> telemetryInfos, List<long[]> longSeries,
            int scaleFactor) {
        // Descriptors and value arrays are parallel lists, so the array for descriptor j is
        // longSeries.get(j). The first name match wins, and no match returns null.
        for (int j = 0; j < telemetryInfos.size(); j++) {
            final TelemetryInfo telemetryInfo = telemetryInfos.get(j);
            if (telemetryInfo.getTelemetryName().equals(lineName)) {
                final long[] longs = longSeries.get(j);
                return scaleValues(longs, scaleFactor);
            }
        }

        return null;
    }

    /**
     * Multiplies in place and returns the same array; a factor of 1 or less leaves it unchanged.
     */
    private long[] scaleValues(long[] values, int scaleFactor) {
        if (scaleFactor > 1) {
            for (int k = 0; k < values.length; k++) {
                values[k] *= scaleFactor;
            }
        }
        return values;
    }

    @Override
    public void copyFrom(MetricState source) {
        // Fields are assigned before super.copyFrom because MetricBase.copyFrom calls refresh,
        // which rebuilds the series from names.
        final CustomTelemetry sourceMetric = (CustomTelemetry) source;
        telemetryName = sourceMetric.telemetryName;
        unit = sourceMetric.unit;
        scale = sourceMetric.scale;
        names = new ArrayList<>(sourceMetric.names);
        pendingSamples = new HashMap<>(sourceMetric.pendingSamples);
        recordedSamples = new HashMap<>(sourceMetric.recordedSamples);
        super.copyFrom(source);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Field order must match read: name, unit id, scale, line-name count and names, error
        // count and entries, then the superclass data.
        out.writeUTF(telemetryName);
        out.writeInt(TelemetryGroup.unitToId(unit));
        out.writeDouble(scale);
        out.writeInt(names.size());
        for (final String name : names) {
            out.writeUTF(name);
        }
        out.writeInt(recordedSamples.size());
        for (Map.Entry<String, ErrorInfo> entry : recordedSamples.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }

        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        telemetryName = in.readUTF();
        unit = TelemetryGroup.idToUnit(in.readInt());
        scale = in.readDouble();
        int size = in.readInt();
        names = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            names.add(in.readUTF());
        }

        // recorded samples are only stored from format version 43 on
        if (version >= 43) {
            int recordedSize = in.readInt();
            for (int i = 0; i < recordedSize; i++) {
                String key = in.readUTF();
                ErrorInfo value = ErrorInfo.readErrorInfo(in, version);
                // Restored errors enter pendingSamples, so takeSample can hand them out after
                // loading.
                pendingSamples.put(key, value);
            }
        }

        // Called last because its refresh builds the series from the names just read.
        return super.read(in, version);
    }
}
