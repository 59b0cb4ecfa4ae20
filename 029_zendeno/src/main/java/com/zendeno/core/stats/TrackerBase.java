package com.zendeno.core.stats;

import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.data.SeriesWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base for probe tracker statistics; subclasses supply the control type and lines.
 */
public abstract class TrackerBase extends Statistics {

    private String name;

    /**
     * Constructor.
     *
     * @param context a statistics context
     */
    public TrackerBase(StatisticsContext context) {
        // The name stays null until set by read.
        super(context, StatisticsKind.PROBE_TRACKER);
    }

    /**
     * Constructor.
     *
     * @param context a statistics context
     * @param name name of the statistics
     */
    public TrackerBase(StatisticsContext context, String name) {
        super(context, StatisticsKind.PROBE_TRACKER);
        this.name = name;
    }

    public abstract ControlType getControlType();

    /**
     * Record a sample recorded via a {@link SeriesWriter}.
     *
     * @param series a populated {@link SeriesWriter}
     */
    @Override
    protected void recordSample(SeriesWriter series) {
    }

    /**
     * Return the name.
     *
     * @return name
     */
    protected String getName() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Returns null while no name has been set.
        return name;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isSampleBased() {
        // Tracker data is not sample based, so recordSample is left empty.
        return false;
    }

    // ====================================================================
    //
    // Serialization
    //
    // ====================================================================

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        if (in == null) {
            return false;
        }

        // The name is read before the base state; write puts it in the same place.
        this.name = in.readUTF();
        return super.read(in, version);
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // writeUTF throws NullPointerException if no name was set.
        out.writeUTF(name);
        super.write(out);
    }
}
