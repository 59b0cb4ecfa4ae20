/*
 * Holds a single line for one tracked class, and the series object itself serves as that line's
 * Line key, so its label and key are both the class name. No line exists until a class name is
 * set. The one-argument constructor leaves the name null, and read restores it from the stream.
 * The update method adds no data.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ClassTrackerSeries extends MetricSeries implements Line {
    private static java.awt.Color DEFAULT_COLOR = new java.awt.Color(0x00, 0xff, 0x00);

    private static final Integer INDEX = 1;
    private String className;


    public ClassTrackerSeries(ModelListener owner) {
        super(owner, TelemetryType.CLASS_TRACKER);
    }

    /**
     * refresh runs again here because the inherited constructor already ran createSeries before
     * className was assigned, when no line could be made.
     */
    public ClassTrackerSeries(ModelListener owner, String className) {
        super(owner, TelemetryType.CLASS_TRACKER);
        this.className = className;
        refresh();
    }
    @Override
    public Line defaultKey() {
        return this;
    }

    @Override
    protected void createSeries() {
        if (className!=null)
            putEntry(new SessionSeries(this, this));
    }

    @Override
    protected void update(TelemetryData telemetryData) {
    }

    @Override
    public Color getColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public String getLabel() {
        return className;
    }

    @Override
    public String getKey() {
        return className;
    }

    @Override
    public Integer getIndex() {
        return INDEX;
    }

    @Override
    public String toString() {
        return className;
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in==null)
            return false;
        // Read before the inherited read, because that read refreshes the lines and createSeries
        // needs the class name; write keeps the same order.
        className = in.readUTF();
        return super.read(in, version);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(className);
        super.write(out);
    }
}
