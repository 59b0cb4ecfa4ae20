/*
 * Metric kinds a histogram can show. Each constant binds a statistics unit, a metric kind and a
 * default automatic scaling mode, which filters and views read through the column's metric spec.
 */
package com.zendeno.frontend.histogram2;

import com.zendeno.config.views.scale.AutoMode;
import com.zendeno.config.views.scale.MemoryAutoMode;
import com.zendeno.config.views.scale.TimeAutoMode;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

public enum HistogramMetric {
    /**
     * Durations use the time unit and time-based automatic scaling.
     */
    TIMESPAN(StatisticsUnit.TIME, MetricKind.DURATION, TimeAutoMode.AUTOMATIC),
    /**
     * Sizes use the size unit and memory-based automatic scaling.
     */
    MEMORY(StatisticsUnit.SIZE, MetricKind.MEMORY, MemoryAutoMode.AUTOMATIC)
    ;

    private final StatisticsUnit unit;
    private final MetricKind kind;
    private final AutoMode mode;

    HistogramMetric(StatisticsUnit unit, MetricKind kind, AutoMode mode) {
        this.unit = unit;
        this.kind = kind;
        this.mode = mode;
    }

    public StatisticsUnit getUnit() {
        return unit;
    }

    public MetricKind getKind() {
        return kind;
    }

    public AutoMode getMode() {
        return mode;
    }
}
