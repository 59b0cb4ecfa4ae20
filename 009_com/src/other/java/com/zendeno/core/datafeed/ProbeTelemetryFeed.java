/*
 * Shows one chart line per telemetry probe, with an optional total line, and uses the first
 * probe's unit, offset and power-of-ten scale for the whole feed. A feed is created either from a
 * probe list and display flags or by load, which reads the same fields back from a stream. Both
 * paths set the probes, recompute the scale and then call initialize. Values are not taken from
 * the probe buffer here. The stream holds the total flag, then the probes, then the base feed
 * data, in that order.
 */
package com.zendeno.core.datafeed;

import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.data.FeedLine;
import com.zendeno.core.data.Labels;
import com.zendeno.core.source.buffer.ProbeBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeTelemetryFeed extends DataFeed
{
    private boolean stacked;
    /**
     * Stays 1 when the probe list is null or empty.
     */
    private double scale = 1;
    private List<ProbeStructure> probes;
    private boolean showTotal;

    /**
     * Uses the private host-only constructor, so the probes and flags come only from the stream.
     */
    public static ProbeTelemetryFeed load(DataInput din, int version, FeedHost feedHost) throws IOException
    {
        ProbeTelemetryFeed probeTelemetryFeed = new ProbeTelemetryFeed(feedHost);
        probeTelemetryFeed.readFrom(din, version);
        return probeTelemetryFeed;
    }

    public ProbeTelemetryFeed(List<ProbeStructure> probes, boolean showTotal, boolean stacked, FeedHost feedHost)
    {
        super(feedHost, TelemetryType.PROBE_TELEMETRY);
        this.probes = probes;
        computeScale();

        this.showTotal = showTotal;
        this.stacked = stacked;

        initialize();
    }

    // the scale is taken from the first probe's exponent
    private void computeScale()
    {
        if (probes != null)
        {
            if (!probes.isEmpty())
            {
                // A first probe with exponent -3 gives a scale of 10^-3 = 0.001; the exponents of
                // later probes are not consulted.
                scale = Math.pow(10, probes.get(0).getScaleExponent());
            }
        }
    }

    public List<ProbeStructure> getProbes()
    {
        return probes;
    }

    private ProbeTelemetryFeed(FeedHost feedHost)
    {
        super(feedHost, TelemetryType.PROBE_TELEMETRY);
    }

    public boolean isShowTotal()
    {
        return showTotal;
    }

    @Override
    public boolean isStacked()
    {
        return stacked;
    }

    @Override
    protected boolean isAutoScaled()
    {
        return false;
    }

    @Override
    public SeriesStyle getSeries()
    {
        return ((FeedLine)getLines().get(0)).getStyle();
    }

    @Override
    protected void buildLines()
    {
        int numProbes = probes.size();
        for (int i = 0; i < numProbes; i++)
        {
            ProbeSeries probeSeries = new ProbeSeries(probes.get(i), i);
            FeedLine l = new FeedLine(this, probeSeries);
            addLine(l);
        }
        // A total line is added only when there are two or more probes and showTotal is set. With
        // three probes the lines get indices 0 to 2 and the total gets index 3.
        if (numProbes > 1 && showTotal)
        {
            FeedLine total = new FeedLine(this,
                    new LabelledLine(CoreMessages.getString("total.line.label"), Labels.forIndex(numProbes), numProbes));
            setTotalLine(total);
        }
    }

    @Override
    public Unit getUnit()
    {
        return probes.get(0).getUnit();
    }

    @Override
    public double getScale()
    {
        return scale;
    }

    @Override
    public double getOffset()
    {
        return probes.get(0).getOffset();
    }

    @Override
    protected void updateData(ProbeBuffer buffer)
    {
    }

    @Override
    public void writeTo(DataOutput dout) throws IOException
    {
        dout.writeBoolean(showTotal);
        dout.writeInt(probes.size());
        for (ProbeStructure probe : probes)
        {
            probe.writeTo(dout);
        }
        super.writeTo(dout);
    }

    @Override
    public boolean readFrom(DataInput din, int version) throws IOException
    {
        // older formats do not contain the show-total flag
        if (version >= 35)
        {
            showTotal = din.readBoolean();
        }

        // A fresh list is filled from the stream, then the scale is recomputed and initialize is
        // called, in that order, before the base data is read.
        probes = new ArrayList<ProbeStructure>();
        ProbeStructure.readList(probes, din, version);
        computeScale();
        initialize();
        return super.readFrom(din, version);
    }
}
