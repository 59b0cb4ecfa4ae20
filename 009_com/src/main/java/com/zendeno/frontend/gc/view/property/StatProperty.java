/*
 * Table row that reads one statistic from a GcTimes through a getter function on every access, so
 * its value follows the accumulator without storing a copy. TIME values are divided by 1000 before
 * both display formatting and raw export; other units pass through unchanged.
 */
package com.zendeno.frontend.gc.view.property;

import com.zendeno.core.session.GcTimes;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public class StatProperty extends BaseProperty {

    private final GcTimes stats;
    private final StatGetter getter;
    private final StatisticsUnit unit;

    public StatProperty(String name, StatGetter getter, GcTimes stats, StatisticsUnit unit, String category) {
        super(name, category);
        this.stats = stats;
        this.getter = getter;
        this.unit = unit;
    }

    @Override
    public Object getValue() {
        // No size scale is passed, unlike AttributeProperty's memory values.
        return DurationFormatter.format(readStat(), unit, null);
    }

    private long readStat() {
        return convert(getter.getValue(stats), unit);
    }

    private long convert(long value, StatisticsUnit unit) {
        switch (unit) {
        case TIME:
            // Integer division truncates: 2500 becomes 2 and 999 becomes 0.
            return value / 1000;
        default:
            return value;
        }
    }

    @Override
    public Object getRawValue() {
        return readStat();
    }

    /**
     * Lets rows pass method references such as GcTimes::getAverage to choose which statistic they
     * show.
     */
    @FunctionalInterface
    public interface StatGetter {

        long getValue(GcTimes stats);
    }
}
