/*
 * Chart series for one data source that takes its label and color from the source, passing the
 * color through ColorFilter when the parent chart asks. It keeps a running maximum of the timeline
 * values it has seen. Each update reports that maximum, plus the first and last selected times, to
 * the parent ChartModel. Buckets hold four samples, and extremes skip Long.MIN_VALUE entries. The
 * maximum is written before the inherited state and read back first.
 */
package com.zendeno.core.model;

import com.zendeno.core.model.data.SeriesSource;
import com.zendeno.core.util.Colors;
import com.zendeno.core.util.chart.timeline.ExceptionCounter;
import com.zendeno.core.util.chart.timeline.ExecutionSiteParameters;
import com.zendeno.core.util.chart.timeline.Timeline;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetricSeries extends SeriesBase {

    private ChartModel parent;
    private SeriesSource source;

    private String label;
    private Color color;
    private long maxValue = 0;
    private int threshold = 0;

    public MetricSeries(ChartModel parent, SeriesSource source) {
        this.parent = parent;
        this.source = source;

        label = source.toString();
        color = Colors.fromCode(source.getColorCode());
        if (parent.isColorFiltered()) {
            color = ColorFilter.apply(color);
        }
        initialize();
    }

    @Override
    protected boolean isCumulative() {
        return false;
    }

    @Override
    protected int getBucketSize() {
        return 4;
    }

    /**
     * The threshold is inclusive and defaults to 0, so any value of 0 or more passes until it is
     * raised.
     */
    public boolean isAboveThreshold(int value) {
        return value >= threshold;
    }

    @Override
    public void reset() {
        super.reset();
        maxValue = 0;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MetricSeries setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public ChartModel getParent() {
        return parent;
    }

    public SeriesSource getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Color getColor() {
        return color;
    }

    public long getMaxValue() {
        return maxValue;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public synchronized void update(Timeline timeline, ExecutionSiteParameters sched, int envelopeMinutes, int nSamples) {
        super.update(timeline, sched, envelopeMinutes, nSamples);

        // maxValue only grows here. Only reset, read and copyFrom ever lower it.
        for (int i = 0; i < timeline.size(); i++) {
            maxValue = Math.max(maxValue, timeline.get(i));
        }
        parent.updateRange(maxValue);

        SeriesBase.Selection selection = getSelection();
        ExecutionSiteParameters selectedSchedule = selection.getTimes();
        // An empty selection reports the range 0 to 100. Otherwise it reports the first and last
        // selected times.
        if (selection.size() == 0) {
            parent.updateRange(0);
            parent.updateRangeEnd(100);
        } else {
            parent.updateRange(selectedSchedule.getTime(0));
            parent.updateRangeEnd(selectedSchedule.getTime(selection.size() - 1));
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(maxValue);
        super.write(output);
    }

    @Override
    public boolean read(DataInput input, int version) throws IOException {
        // older formats stored the maximum as an int
        if (version < 43) {
            maxValue = input.readInt();
        } else {
            maxValue = input.readLong();
        }

        return super.read(input, version);
    }

    @Override
    protected void computeExtremes(int index, Timeline timeline, ExecutionSiteParameters sched, long[] container) {
        // Scans the four samples from index, skipping Long.MIN_VALUE. Example: 5, MIN, 9, 5 gives
        // max 9 and min 5. An all-equal bucket of 7 gives max 7 and min Long.MIN_VALUE, and an
        // all-MIN bucket gives Long.MIN_VALUE for both.
        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;

        for (int i = 0; i < getBucketSize(); ++i) {
            long value = timeline.get(index + i);
            if (value == Long.MIN_VALUE) {
                continue;
            }
            max = Math.max(value, max);
            min = Math.min(value, min);
        }

        if (min == Long.MAX_VALUE) {
            min = Long.MIN_VALUE;
        } else if (max == min) {
            min = Long.MIN_VALUE;
        }

        container[0] = max;
        container[1] = min;
    }

    @Override
    protected Timeline createTimeline(int nSamples) {
        // Compressed parents get an ExceptionCounter timeline built with 1.5 instead of the
        // inherited one.
        if (parent.isCompressed()) {
            return new ExceptionCounter(nSamples, 1.5);
        }

        return super.createTimeline(nSamples);
    }

    /**
     * Copies the inherited state and the maximum, but not the label, color, threshold, parent or
     * source.
     */
    public void copyFrom(MetricSeries source) {
        super.copyFrom(source);
        maxValue = source.maxValue;
    }
}
