package com.zendeno.core.telemetry.series;

import com.zendeno.core.telemetry.SampleSeries;

/**
 * The recorded samples of one statistics line.
 */
public class Series extends SampleSeries {

    public int getSize() {
        return getBuffer().getSize();
    }

    public SampleBuffer getData() {
        return getBuffer();
    }

    /**
     * Merging averages a pair of neighbouring samples.
     */
    @Override
    protected int mergePoint(int idx, int[] values, int[] times) {
        return (values[idx] + values[idx + 1]) / 2;
    }
}
