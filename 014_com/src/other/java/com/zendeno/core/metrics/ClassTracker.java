/*
 * Metric that acts as its own single series descriptor, named by the tracked name. The named
 * constructor stores the name and rebuilds the series, while applyData adds nothing from
 * snapshots. write and read store the name ahead of the superclass data.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.snapshot.ProfilingData2;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ClassTracker extends MetricBase implements Series {
    private static Color COLOR = new Color(0, 255, 0);
    private static final Integer ORDER = 1;

    private String name;

    /**
     * Leaves name null, so no series is built until read sets a name.
     */
    public ClassTracker(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver, ComparisonType.CLASS_TRACKER);
    }

    public ClassTracker(ClassLoadObserver classLoadObserver, String name) {
        super(classLoadObserver, ComparisonType.CLASS_TRACKER);
        this.name = name;

        // The superclass constructor already ran refresh while name was null and so created no
        // series; this second refresh adds the named one.
        refresh();
    }

    @Override
    public Series getPrimarySeries() {
        return this;
    }

    @Override
    protected void createSeries() {
        if (name != null) {
            addSeries(new MetricSeries(this, this));
        }
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
    }

    @Override
    public Color getColor() {
        return COLOR;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Integer getOrder() {
        return ORDER;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }

        // Read before super.read, whose refresh then creates the series under this name.
        name = in.readUTF();
        return super.read(in, version);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        super.write(out);
    }

}
