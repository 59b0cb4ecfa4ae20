/*
 * Time series for one Line descriptor inside a data set. It tracks the largest value appended and,
 * on each append, pushes max, min and total values back into the owning model. It caches a
 * theme-adjusted colour and serialises maxValue ahead of the base series data. Aggregation keeps
 * each four-sample bucket's max and min, skipping Long.MIN_VALUE gaps.
 */
package com.zendeno.core.profile;

import com.zendeno.core.stats.Line;
import com.zendeno.core.util.ThemeColors;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collection.primitive.SampleCounter;
import com.zendeno.core.util.collection.primitive.SampleCounterImpl;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SessionSeries extends AbstractTimeSeries {
    private AbstractDataSet model;
    private Line descriptor;
    private String label;
    private Color color;
    private long maxValue = 0;
    private int threshold = 0;
    private boolean darkTheme;

    /**
     * The label defaults to the descriptor's text until setLabel replaces it.
     */
    public SessionSeries(AbstractDataSet model, Line descriptor) {
        this.model = model;
        this.descriptor = descriptor;
        label = descriptor.toString();

        init();
    }

    @Override
    protected boolean isAutoInit() {
        return false;
    }

    /**
     * True once mergeCount reaches the threshold. With the default threshold of 0, it is true for
     * any non-negative count.
     */
    public boolean compact(int mergeCount) {
        return mergeCount >= threshold;
    }

    @Override
    public void reset() {
        super.reset();
        maxValue = 0;
    }

    public SessionSeries setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public AbstractDataSet createState() {
        return model;
    }

    public Line getDescriptor() {
        return descriptor;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The colour is recomputed when none is cached or when the dark-tint setting changed since the
     * last computation. It is darkened further when the model asks for darker colours.
     */
    public Color getColor() {
        boolean currentDark = ThemeColors.getDarkTintEnabled();
        if (color == null || currentDark != darkTheme) {
            darkTheme = currentDark;
            color = ThemeColors.applyDarkTint(descriptor.getColor());
            if (model.useDarkerColors()) {
                color = LineColors.darken(color);
            }
        }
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
    public synchronized void append(SampleCounter values, Intervals times, int firstMessageId, int lastMessageId) {
        super.append(values, times, firstMessageId, lastMessageId);
        for (int i = 0; i < values.size(); i++) {
            maxValue = Math.max(maxValue, values.get(i));
        }
        model.setMaxValue(maxValue);
        SeriesState state = getState();
        Intervals intervals = state.getTimes();
        if (state.size() == 0) {
            model.setMinValue(0);
            model.setTotalValue(100);
        } else {
            model.setMinValue(intervals.get(0));
            model.setTotalValue(intervals.get(state.size() - 1));
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(maxValue);
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (version < 43) {
            maxValue = in.readInt();
        } else {
            maxValue = in.readLong();
        }
        return super.read(in, version);
    }

    @Override
    protected int getBucketSize() {
        return 4;
    }

    @Override
    protected void aggregate(int index, SampleCounter data, Intervals times, long[] minMax) {
        long maxBucketValue = Long.MIN_VALUE;
        long minBucketValue = Long.MAX_VALUE;
        int bucketSize = getBucketSize();
        for (int pos = 0; pos < bucketSize; pos++) {
            long value = data.get(index + pos);
            if (value != Long.MIN_VALUE) {
                maxBucketValue = Math.max(value, maxBucketValue);
                minBucketValue = Math.min(value, minBucketValue);
            }
        }
        if (minBucketValue == Long.MAX_VALUE) {
            minBucketValue = Long.MIN_VALUE;
        } else {
            if (maxBucketValue == minBucketValue) {
                minBucketValue = Long.MIN_VALUE;
            }
        }

        minMax[0] = maxBucketValue;
        minMax[1] = minBucketValue;
    }

    /**
     * Copies the base state and maxValue only. Label, colour and threshold stay as they were.
     */
    public void copyFrom(SessionSeries from) {
        super.copyState(from);
        maxValue = from.maxValue;
    }

    @Override
    protected SampleCounter createValues(int cycleSize) {
        if (model.useScaledValues()) {
            return new SampleCounterImpl(cycleSize, 1.5d);
        } else {
            return super.createValues(cycleSize);
        }
    }
}
