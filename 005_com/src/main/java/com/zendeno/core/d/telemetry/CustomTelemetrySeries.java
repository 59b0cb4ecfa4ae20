/*
 * Charts user-defined telemetry with one line per label, finding each line's values under a name
 * joined from the source name and the label. An update searches collected values first, then
 * sampled values scaled by 100. It also records any per-line ErrorInfo into two maps: write saves
 * lastSamples, while takeSample hands out currentSamples once per entry and read fills it. Lines
 * are built only by an explicit refresh, once the labels are known. Subclasses can keep lines out
 * of label handling through isFiltered and intercept found values through addValues.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.agent.sampler.Telemetry2;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.snapshot.TelemetryData.AdditionalInfo;
import com.zendeno.core.snapshot.TelemetryData.ErrorInfo;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomTelemetrySeries extends MetricSeries {

    public static final int DEFAULT_MULTIPLIER = 100;

    public static CustomTelemetrySeries read(ModelListener metaProvider, DataInput in, int version) throws IOException {
        CustomTelemetrySeries series = new CustomTelemetrySeries(metaProvider);
        series.read(in, version);
        return series;
    }

    private Unit unit;
    private double scale;
    private List<String> labels;
    private String sourceName;
    private Map<String, ErrorInfo> lastSamples = new HashMap();
    private Map<String, ErrorInfo> currentSamples = new HashMap();

    /**
     * Without this, the inherited constructor would run createSeries before labels is assigned.
     * Refresh is left to the full constructor, read or copyFrom.
     */
    @Override
    protected boolean autoRefresh() {
        return false;
    }

    /**
     * Returns the pending ErrorInfo for a label and removes it, so a second call gives null until
     * a later update stores a new one. It shares this object's monitor with the synchronized data
     * callback that runs update.
     */
    public synchronized ErrorInfo takeSample(String label) {
        try {
            return currentSamples.get(label);
        } finally {
            currentSamples.remove(label);
        }
    }

    public CustomTelemetrySeries(ModelListener metaProvider, String sourceName, Unit unit, int p, List<String> labels) {
        this(metaProvider);
        this.sourceName = sourceName;
        this.unit = unit;
        // Example: p 0 gives a scale of 100, and p 2 gives 100 * 100 = 10000.
        this.scale = DEFAULT_MULTIPLIER * Math.pow(10, p);
        this.labels = labels;
        refresh();
    }

    protected CustomTelemetrySeries(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.CUSTOM_TELEMETRY);
    }

    @Override
    public double getUnitScale() {
        return scale;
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
    public String getName() {
        return sourceName;
    }

    public void setName(String name) {
        sourceName = name;
    }

    /**
     * Renames lines in entry order, one new label per unfiltered line. Filtered lines use up no
     * label, and renaming stops once either sequence runs out.
     */
    public void setLabels(List<String> newLabels) {
        Iterator<SessionSeries> it = entryIterator();
        Iterator<String> ls = newLabels.iterator();
        while (it.hasNext() && ls.hasNext()) {
            SessionSeries series = it.next();
            if (isFiltered(series))
                continue;
            String l = ls.next();
            SeriesLabel sl = (SeriesLabel) series.getDescriptor();
            // Both the descriptor and the series label change, because update looks values up by
            // the series label.
            sl.setName(l);
            series.setLabel(l);
        }
    }

    protected boolean isFiltered(SessionSeries series) {
        return false;
    }

    @Override
    public Line defaultKey() {
        return null;
    }

    @Override
    protected void createSeries() {
        // Each label's position becomes its SeriesLabel index, which picks its palette color.
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            SeriesLabel key = new SeriesLabel(i, label);
            SessionSeries series = new SessionSeries(this, key);
            putEntry(series);
        }
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        Iterator<SessionSeries> it = entryIterator();
        while (it.hasNext()) {
            SessionSeries series = it.next();
            if (isFiltered(series))
                continue;
            String l = series.getLabel();
            // The same joined name is used to find both the values and the error info.
            String sampleName = Telemetry2.joinNameAndLine(sourceName, l);
            long[] values = findValues(telemetryData, sampleName);
            if (values != null)
                addValues(values, series, telemetryData);
            // Stored under the plain label, not the joined name, replacing any earlier entry for
            // that label in both maps.
            ErrorInfo errorInfo = telemetryData.getErrorInfo(sampleName);
            if (errorInfo != null) {
                lastSamples.put(l, errorInfo);
                currentSamples.put(l, errorInfo);
            }
        }
    }

    protected void addValues(long[] values, SessionSeries series, TelemetryData td) {
        int[] samples = td.getSamples(TelemetryData.Category.OTHER);
        series.add(values, samples);
    }

    // collected values are looked up first, sampled values are scaled by 100
    protected long[] findValues(TelemetryData td, String name) {
        java.util.List<long[]> extraSeries = td.getExtraLongSeries();
        java.util.List<AdditionalInfo> extraInfos = td.getCollectedInfos();
        // Collected values are used unscaled (multiplier 1), and a match here skips the sampled
        // lists entirely.
        long[] extras = findValuesIn(name, extraInfos, extraSeries, 1);
        if (extras != null)
            return extras;
        java.util.List<long[]> series = td.getLongSeriesList();
        java.util.List<AdditionalInfo> infos = td.getSampledInfos();
        return findValuesIn(name, infos, series, 100);
    }

    private long[] findValuesIn(String name, java.util.List<AdditionalInfo> infos, java.util.List<long[]> series, int multiplier) {
        // Infos and series are paired by position, so lists of different lengths count as no
        // match.
        if (infos.size() != series.size())
            return null;
        for (int i = 0, n = infos.size(); i < n; i++) {
            AdditionalInfo info = infos.get(i);
            String infoName = info.getName();
            // The first info whose name equals the joined name exactly wins.
            if (infoName.equals(name))
                return scaleValues(series.get(i), multiplier);
        }
        return null;
    }

    /**
     * Scales the given array in place and returns that same array; long products wrap on overflow.
     * Example: [3,5] with multiplier 100 becomes [300,500].
     */
    private long[] scaleValues(long[] values, int multiplier) {
        if (multiplier > 1) {
            for (int i = 0; i < values.length; i++)
                values[i] *= multiplier;
        }
        return values;
    }

    @Override
    public void copyFrom(AbstractDataSet other) {
        CustomTelemetrySeries series = (CustomTelemetrySeries) other;
        sourceName = series.sourceName;
        unit = series.unit;
        scale = series.scale;
        // All fields are set before the inherited copy, which refreshes the lines from labels.
        labels = new ArrayList(series.labels);
        currentSamples = new HashMap(series.currentSamples);
        lastSamples = new HashMap(series.lastSamples);
        super.copyFrom(other);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(sourceName);
        // The unit is stored as an int code through TelemetryGroup, and read turns it back with
        // unitFromCode.
        out.writeInt(TelemetryGroup.unitCode(unit));
        out.writeDouble(scale);
        out.writeInt(labels.size());
        for (String label : labels)
            out.writeUTF(label);
        {
            // Only lastSamples is saved: a count, then each label followed by its ErrorInfo.
            out.writeInt(lastSamples.size());
            for (Map.Entry<String, ErrorInfo> entry : lastSamples.entrySet()) {
                out.writeUTF(entry.getKey());
                entry.getValue().writeTo(out);
            }
        }
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        sourceName = in.readUTF();
        unit = TelemetryGroup.unitFromCode(in.readInt());
        scale = in.readDouble();
        int nLabels = in.readInt();
        labels = new ArrayList(nLabels);
        while (nLabels-- > 0)
            labels.add(in.readUTF());
        // Streams before version 43 carry no error-info block. Entries read here go into
        // currentSamples, so takeSample can hand them out.
        if (version >= 43)
        {
            int nSamples = in.readInt();
            while (nSamples-- > 0) {
                String label = in.readUTF();
                ErrorInfo errorInfo = ErrorInfo.read(in, version);
                currentSamples.put(label, errorInfo);
            }
        }
        // The inherited read refreshes the lines, which needs the labels read above.
        return super.read(in, version);
    }



}
