package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.ColorPalette;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Statistics model for managing a set of custom probes.
 */
public class ProbeTelemetryStatistics extends Statistics {

    private List<TelemetryDescriptor> probes;
    private boolean stacked;
    /** the scale to use for data values */
    private double scale = 1.0;
    private boolean showTotal;

    /**
     * Returns an initialized instance of this class, given an input stream that
     * has been written by a call to {@link #write(java.io.DataOutput)}.
     *
     * @param in input stream
     * @param version version number in force when writing
     * @param context a statistics context
     * @return an initialized instance of this class
     * @throws IOException if there is a problem reading
     */
    public static ProbeTelemetryStatistics fromInput(DataInput in, int version, StatisticsContext context) throws IOException {
        ProbeTelemetryStatistics statistics = new ProbeTelemetryStatistics(context);
        statistics.read(in, version);
        return statistics;
    }

    /**
     * Constructor.
     *
     * @param probes probes
     * @param showTotal show the total line?
     * @param stacked stacked presentation
     * @param context a statistics context
     */
    public ProbeTelemetryStatistics(List<TelemetryDescriptor> probes, boolean showTotal, boolean stacked, StatisticsContext context) {
        super(context, StatisticsKind.PROBE_TELEMETRY);

        this.probes = probes;
        // The scale is set from the probes before the lines are built.
        computeScale();
        this.showTotal = showTotal;
        this.stacked = stacked;

        rebuildLines();
    }

    // Computes the scaling factor that should be used for the data values from
    // the number of decimals
    private void computeScale() {
        // With no probes the scale stays at 1.0.
        if (probes == null || probes.isEmpty()) {
            return;
        }
        // The scale is ten to the power of the first probe's decimals, e.g. 2 decimals give 100.0.
        // All probes are assumed to share it.
        scale = Math.pow(10.0, probes.getFirst().getDecimals());
    }

    public List<TelemetryDescriptor> getProbes() {
        return probes;
    }

    /**
     * Constructor
     *
     * @param context a statistics context
     */
    private ProbeTelemetryStatistics(StatisticsContext context) {
        super(context, StatisticsKind.PROBE_TELEMETRY);
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isStacked() {
        return stacked;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isSampleBased() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        // Assumes at least one line; with no probes this throws.
        return getLines().get(0).getLine();
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        int n = probes.size();
        for (int i = 0; i < n; i++) {
            ProbeLine probeLine = new ProbeLine(probes.get(i), i);
            addLine(new StatisticsLine(this, probeLine));
        }

        // A total line is added only for more than one probe; it takes index n and the next
        // palette color after the probes.
        if (n > 1 && showTotal) {
            addTotalLine(new StatisticsLine(this, new NamedLine(CoreMessages.getString("total.line.label"), ColorPalette.getColor(n), n)));
        }
    }

    /** {@inheritDoc} */
    @Override
    public TelemetryType getTrackerType() {
        // Unit and time factor come from the first probe, so all probes are assumed to share them.
        return probes.getFirst().getUnit();
    }

    /** {@inheritDoc} */
    @Override
    public double getDataScale() {
        return scale;
    }

    /** {@inheritDoc} */
    @Override
    public double getTimeScale() {
        return probes.getFirst().getFactor();
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
    }

    // ====================================================================
    //
    // Serialization
    //
    // ====================================================================

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // showTotal is written before the probes; read expects it only for version 35 or later.
        out.writeBoolean(showTotal);

        out.writeInt(probes.size());
        for (TelemetryDescriptor descriptor : probes) {
            descriptor.write(out);
        }

        super.write(out);
    }

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        // Older streams carry no showTotal flag, and it then stays false.
        if (version >= 35) {
            showTotal = in.readBoolean();
        }

        probes = new ArrayList<>();
        TelemetryDescriptor.readAll(probes, in, version);
        // Scale and lines are rebuilt from the probes just read, before the base state is read.
        computeScale();

        rebuildLines();
        return super.read(in, version);
    }
}
