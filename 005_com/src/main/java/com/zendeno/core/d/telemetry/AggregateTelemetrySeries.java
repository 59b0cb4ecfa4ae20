/*
 * Extends the custom telemetry series with an extra Total line that sums the value arrays found
 * for the labelled lines in one update, point by point. The Total line is added ahead of the
 * labelled lines and is kept out of per-label lookup and renaming through isFiltered. Each update
 * clears the running totals and lets the inherited update call addValues for each line. It then
 * hands the sums to the Total line.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

public class AggregateTelemetrySeries extends CustomTelemetrySeries {

    /**
     * Creates an empty series and fills it from the stream, using the layout the inherited read
     * expects.
     */
    public static AggregateTelemetrySeries readAggregate(ModelListener metaProvider, DataInput in, int version) throws IOException {
        AggregateTelemetrySeries series = new AggregateTelemetrySeries(metaProvider);
        series.read(in, version);
        return series;
    }

    private long[] totals;

    public AggregateTelemetrySeries(ModelListener metaProvider, String sourceName, Unit unit, int p, List<String> labels) {
        super(metaProvider, sourceName, unit, p, labels);
    }

    public AggregateTelemetrySeries(ModelListener metaProvider) {
        super(metaProvider);
    }

    @Override
    protected void createSeries() {
        // Index -1 makes SeriesLabel pick its fixed default color instead of a palette color.
        addTotalSeries(new SessionSeries(this, new SeriesLabel(-1, "Total")));
        super.createSeries();
    }

    @Override
    protected boolean isFiltered(SessionSeries series) {
        return getTotalSeries()==series;
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        // Cleared first so sums never carry over between updates; it stays null when no line found
        // values, and then the Total line gets nothing.
        totals = null;
        super.update(telemetryData);
        if (totals!=null)
            getTotalSeries().add(totals, telemetryData.getSamples(TelemetryData.Category.OTHER));
    }

    @Override
    protected void addValues(long[] values, SessionSeries series, TelemetryData td) {
        super.addValues(values, series, td);
        // Sized from the first array of the update, so later arrays must not be longer. Example:
        // [1,2] then [3,4] give totals [4,6].
        if (totals==null)
            totals = new long[values.length];
        for (int i=0;i<values.length;i++)
            totals[i] += values[i];
    }

}
