/*
 * Extends the sample series with a label, a display color, the largest value added and optional
 * acceptance rules. add updates that maximum and pushes it, the first stored time and the last
 * stored time to the owning StatsContainer. writeData and readData put the maximum ahead of the
 * inherited sample data.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.monitor.charts.Metric;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Series extends SampleSeries {

    private StatsContainer panel;
    private Metric metric;
    private String label;
    private Color color;
    private int maxValue;
    private int minValue;
    private Filter filter;
    private int minVersion;

    public Series(StatsContainer panel, Metric metric) {
        maxValue = 0;
        minValue = 0;
        this.panel = panel;
        this.metric = metric;
        label = metric.toString();
        // When the panel reports available, the metric color is used with its brightness scaled to
        // 70%.
        if (panel.isAvailable()) {
            Color col = metric.getColor();
            float hsv[] = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
            color = Color.getHSBColor(hsv[0], hsv[1], hsv[2] * 0.7F);
        } else {
            color = metric.getColor();
        }
    }

    /**
     * A null filter accepts every value at or above minValue.
     */
    public boolean accepts(int value) {
        return value >= minValue && (filter == null || filter.accepts(value));
    }

    /**
     * Only maxValue is reset here; minValue, filter and minVersion stay.
     */
    public void clear() {
        super.clear();
        maxValue = 0;
    }

    public Series withMinValue(int minValue) {
        this.minValue = minValue;
        return this;
    }

    /**
     * Data of a format version below minVersion does not hold this series.
     */
    public Series setMinVersion(int minVersion) {
        this.minVersion = minVersion;
        return this;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public StatsContainer getPanel() {
        return panel;
    }

    public Metric getMetric() {
        return metric;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public String toString() {
        return label;
    }

    public synchronized void add(int values[], int times[]) {
        super.add(values, times);
        for (int i = 0; i < values.length; i++) {
            // maxValue starts at 0, so negative values never lower it.
            maxValue = Math.max(maxValue, values[i]);
        }

        panel.setMaxValue(maxValue);
        com.zendeno.core.telemetry.SampleSeries.SampleBuffer buffer = getBuffer();
        int timesArray[] = buffer.getTimes();
        // The earliest stored time goes to setMinValue, and the last stored time, or 100 when
        // nothing is stored, to setMaxTotal.
        int minTime = timesArray[0];
        panel.setMinValue(minTime);
        if (buffer.getSize() == 0) {
            panel.setMaxTotal(100);
        } else {
            panel.setMaxTotal(timesArray[buffer.getSize() - 1]);
        }
    }

    public void writeData(DataOutput out) throws IOException {
        // Written before the samples, matching the order in which readData reads them.
        out.writeInt(maxValue);
        super.writeData(out);
    }

    /**
     * Whether data of the given format version holds this series; a series is written from its
     * minimum version on, the first version unless set.
     */
    public boolean supports(int version) {
        return version >= minVersion;
    }

    public boolean readData(DataInput in, int version) throws IOException {
        maxValue = in.readInt();
        return super.readData(in, version);
    }

    /**
     * Averages the pair with integer division, so 3 and 4 merge to 3.
     */
    protected int mergePoint(int idx, int values[], int times[]) {
        return (values[idx] + values[idx + 1]) / 2;
    }

    /**
     * Shares the other series' SampleBuffer and copies its maximum; label, color and rules stay
     * this series' own.
     */
    public void copyStateFrom(Series s) {
        super.copyFrom(s);
        maxValue = s.maxValue;
    }

    public static interface Filter {

        public abstract boolean accepts(int i);
    }
}
