/*
 * Single-series chart that is itself its metric, labelled and keyed by a string name that is also
 * saved ahead of the series data.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NamedChart extends BaseChart implements Metric {
    private static Color color = new Color(0, 255, 0);
    private static final Integer code = Integer.valueOf(1);

    private String label;

    /**
     * The superclass constructor runs initSeries while label is still null, so no series is added
     * then; the refresh after assigning label adds the named series.
     */
    public NamedChart(ChartHost host, String label) {
        super(host, StatisticsType.CLASS_TRACKER);
        this.label = label;
        refresh();
    }

    public NamedChart(ChartHost host) {
        super(host, StatisticsType.CLASS_TRACKER);
    }

    public Metric getDefaultSeries() {
        return this;
    }

    /**
     * Skipped while no label is set, which covers the constructor without a label until read
     * supplies one.
     */
    protected void initSeries() {
        if (this.label == null) return;
        addSeries(new Series(this, this));
    }

    protected void update(ClassLoadResponse response) {
    }

    public Color getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return label;
    }

    public Integer getCode() {
        return code;
    }

    public String toString() {
        return label;
    }

    /**
     * The label is read before super.read, whose refresh then builds the series under the new
     * name.
     */
    public boolean read(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;
        this.label = dataInput.readUTF();
        return super.read(dataInput, version);
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(this.label);
        super.write(dataOutput);
    }
}
