package com.zendeno.core.model.stats;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

/**
 * A custom telemetry with an extra total line (stored under -1) holding the sum of all other lines.
 */
public class ExtendedEventRecord extends EventRecord {

    public static ExtendedEventRecord readExtended(ChartHost host, DataInput in, int version) throws IOException {
        ExtendedEventRecord record = new ExtendedEventRecord(host);
        record.read(in, version);
        return record;
    }

    private Series total;
    private int[] totals;

    public ExtendedEventRecord(ChartHost host) {
        super(host);
    }

    @Override
    protected void initSeries() {
        total = new Series(this, new Line(-1, "Total", Color.BLACK));
        addSeries(total);
        super.initSeries();
    }

    @Override
    protected boolean isSkipped(Series series) {
        return series == total;
    }

    /**
     * The total is summed afresh for each response, from the lines that had values in it.
     */
    @Override
    protected void update(ClassLoadResponse response) {
        totals = null;
        super.update(response);
        if (totals != null) {
            total.add(totals, response.getTimes());
        }
    }

    @Override
    protected void addValues(Series series, int[] values, int[] times) {
        super.addValues(series, values, times);
        if (totals == null) {
            totals = new int[values.length];
        }
        for (int i = 0; i < values.length; i++) {
            totals[i] += values[i];
        }
    }
}
