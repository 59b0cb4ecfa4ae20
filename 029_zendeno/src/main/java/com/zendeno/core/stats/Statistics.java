package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.data.SeriesWriter;
import com.zendeno.core.telemetry.Copyable;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.telemetry.StatsEvent;
import com.zendeno.core.telemetry.StatsListener;
import com.zendeno.core.telemetry.series.Series;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the telemetry diagrams: a set of lines, each with its recorded samples, filled from the
 * recorded telemetry and written to and read from snapshots. Subclasses name their lines and say
 * which recorded values go into which line.
 */
public abstract class Statistics implements Copyable {

    private final StatisticsContext context;
    private final StatisticsKind kind;
    private final List<StatisticsLine> lines = new ArrayList<>();
    private final List<StatsListener> listeners = new CopyOnWriteArrayList<>();
    private StatisticsLine totalLine;
    private boolean linesCreated;

    protected Statistics(StatisticsContext context, StatisticsKind kind) {
        this.context = context;
        this.kind = kind;
    }

    public StatisticsContext getContext() {
        return context;
    }

    public StatisticsKind getKind() {
        return kind;
    }

    /**
     * The line a diagram shows as the current value.
     */
    public abstract Line getCurrentLine();

    /**
     * Adds the lines with {@link #addLine} and {@link #addTotalLine}. Lines are created on first
     * use, so subclasses may set the fields they build their lines from after this constructor.
     */
    protected abstract void createLines();

    protected abstract void recordSample(SeriesWriter series);

    /**
     * Records the values of the given telemetry; statistics that are not sample based get their
     * data otherwise and ignore it.
     */
    public synchronized void record(SeriesWriter series) {
        if (isSampleBased()) {
            recordSample(series);
            refresh();
        }
    }

    protected boolean isSampleBased() {
        return true;
    }

    public boolean isStacked() {
        return false;
    }

    public boolean isCumulative() {
        return true;
    }

    public boolean isPauses() {
        return context.isPauses();
    }

    public TelemetryType getTrackerType() {
        return TelemetryType.PLAIN;
    }

    public double getDataScale() {
        return 1.0;
    }

    public double getTimeScale() {
        return 1.0;
    }

    protected void addLine(StatisticsLine line) {
        lines.add(line);
    }

    protected void addTotalLine(StatisticsLine line) {
        lines.add(line);
        totalLine = line;
    }

    public StatisticsLine getTotalLine() {
        ensureLines();
        return totalLine;
    }

    public List<StatisticsLine> getLines() {
        ensureLines();
        return lines;
    }

    public StatisticsLine lineFor(Line line) {
        for (StatisticsLine statisticsLine : getLines()) {
            if (statisticsLine.getLine().equals(line)) {
                return statisticsLine;
            }
        }
        return null;
    }

    /**
     * Drops all lines with their samples and creates them anew.
     */
    protected void rebuildLines() {
        lines.clear();
        totalLine = null;
        linesCreated = true;
        createLines();
    }

    private void ensureLines() {
        if (!linesCreated) {
            rebuildLines();
        }
    }

    /**
     * Clears the samples of all lines.
     */
    public void reset() {
        for (StatisticsLine line : getLines()) {
            line.getSeries().clear();
        }
        refresh();
    }

    public void addListener(StatsListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners that the samples have changed.
     */
    public void refresh() {
        StatsEvent event = new StatsEvent(this);
        for (StatsListener listener : listeners) {
            listener.statsChanged(event);
        }
    }

    // adds v element-wise to the array summed up for k; shorter arrays are ignored
    protected void accumulate(Map<Line, int[]> sums, Line k, int[] v) {
        int[] sum = sums.get(k);
        if (sum == null) {
            sums.put(k, v.clone());
        } else {
            if (v.length < sum.length) {
                return;
            }
            for (int i = 0; i < sum.length; i++) {
                sum[i] += v[i];
            }
        }
    }

    // ====================================================================
    //
    // Serialization
    //
    // ====================================================================

    /**
     * Writes the samples of every line in line order.
     */
    public void write(DataOutput out) throws IOException {
        List<StatisticsLine> lines = getLines();
        out.writeInt(lines.size());
        for (StatisticsLine line : lines) {
            line.getSeries().writeData(out);
        }
    }

    /**
     * Creates the lines anew from the state read so far and reads their samples; samples of lines
     * beyond the current lines are read and dropped.
     */
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }
        rebuildLines();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Series series = i < lines.size() ? lines.get(i).getSeries() : new Series();
            if (!series.readData(in, version)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void copyFrom(Copyable from) {
        Statistics other = (Statistics) from;
        rebuildLines();
        for (StatisticsLine otherLine : other.getLines()) {
            StatisticsLine line = lineFor(otherLine.getLine());
            if (line != null) {
                line.getSeries().copyFrom(otherLine.getSeries());
            }
        }
    }

    /**
     * Layout is the entry count followed by key and element pairs; readMap expects this order.
     */
    protected void writeMap(DataOutput out, Map<String, ? extends Statistics> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, ? extends Statistics> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
    }

    /**
     * Each element type must have a public constructor taking only a StatisticsContext.
     */
    protected <T extends Statistics> void readMap(Map<String, T> map, DataInput in, int version, Class<T> elementType) throws IOException {
        map.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            T element = newElement(elementType);
            element.read(in, version);
            map.put(key, element);
        }
    }

    protected <T extends Statistics> void copyMap(Map<String, T> map, Map<String, T> source, Class<T> elementType) {
        map.clear();
        for (Map.Entry<String, T> entry : source.entrySet()) {
            T element = newElement(elementType);
            element.copyFrom(entry.getValue());
            map.put(entry.getKey(), element);
        }
    }

    private <T extends Statistics> T newElement(Class<T> elementType) {
        try {
            return elementType.getConstructor(StatisticsContext.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
