package com.zendeno.core.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.stats.Statistics;
import com.zendeno.core.telemetry.series.Series;

/**
 * A line of a statistics diagram with the samples recorded into it.
 */
public class StatisticsLine {

    private final Statistics statistics;
    private final Line line;
    private final Series series = new Series();

    public StatisticsLine(Statistics statistics, Line line) {
        this.statistics = statistics;
        this.line = line;
    }


    public Line getLine() {
        return line;
    }

    public Series getSeries() {
        return series;
    }

    /**
     * Appends the values at the given times; no values (nothing was summed up) records nothing.
     */
    public void record(int[] values, int[] times) {
        if (values == null) {
            return;
        }
        series.add(values, times);
    }

    @Override
    public String toString() {
        return line.getLabel();
    }
}
