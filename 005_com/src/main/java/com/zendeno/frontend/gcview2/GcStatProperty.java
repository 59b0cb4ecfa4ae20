/*
 * Shows one statistic, taken from a LoadStats object by a ValueExtractor and formatted for its
 * unit on each read.
 */
package com.zendeno.frontend.gcview2;

import com.zendeno.core.profile.LoadStats;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public class GcStatProperty extends BaseProperty {

    private final LoadStats stats;
    private final ValueExtractor extractor;
    private final StatisticsUnit unit;

    public GcStatProperty(String displayName, ValueExtractor extractor, LoadStats stats, StatisticsUnit unit, String category) {
        super(displayName, category);
        this.stats = stats;
        this.extractor = extractor;
        this.unit = unit;
    }

    @Override
    public Object getValue() {
        return ValueFormatter.formatValue(computeValue(), unit, null);
    }

    private long computeValue() {
        return convertUnit(extractor.getValue(stats), unit);
    }

    private long convertUnit(long value, StatisticsUnit statUnit) {
        // TIME figures are divided by 1000 with integer truncation, so 2,500,000 becomes 2500 and
        // 999 becomes 0; COUNT and other units pass through. The raw export value is this
        // converted figure, not the stored one.
        switch (statUnit) {
            case TIME:
                return value / 1000;
            default:
                return value;
        }
    }

    @Override
    public Object getRawValue() {
        return computeValue();
    }

    @FunctionalInterface
    public static interface ValueExtractor {

        long getValue(LoadStats s);

    }
}
