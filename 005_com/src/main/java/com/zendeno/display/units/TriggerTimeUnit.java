/*
 * Lists the units a trigger time can be given in, from days down to microseconds, each with its
 * microsecond factor, a suffix and a label. The three finest units also link to the matching
 * TimeScale, while days, hours and minutes carry a localized label and no scale.
 */
package com.zendeno.display.units;

import com.zendeno.backend.MessageBundle;

import java.util.List;

public enum TriggerTimeUnit implements Unit2 {
    // factors are given in microseconds
    DAYS(86400000000L, " d", null, MessageBundle.getMessage("trigger.time.unit.days")),
    /**
     * 3,600,000,000 µs is 3,600 s × 1,000,000, which is beyond int range, hence the long factors.
     */
    HOURS(3600000000L, " h", null, MessageBundle.getMessage("trigger.time.unit.hours")),
    MINUTES(60000000L, " m", null, MessageBundle.getMessage("trigger.time.unit.minutes")),
    SECONDS(1000000L, " s", TimeScale.SECONDS),
    MILLISECONDS(1000L, " ms", TimeScale.MILLISECONDS),
    MICROSECONDS(1L, " µs", TimeScale.MICROSECONDS);

    public static final List<TriggerTimeUnit> ALL = List.of(values());

    private final long factor;
    private final String suffix;
    private final TimeScale scale;
    private final String label;

    TriggerTimeUnit(long factor, String suffix, TimeScale scale) {
        // Borrows the scale's label, so this constructor only works with a non-null scale.
        this(factor, suffix, scale, scale.toString());
    }

    TriggerTimeUnit(long factor, String suffix, TimeScale scale, String label) {
        this.factor = factor;
        this.suffix = suffix;
        this.scale = scale;
        this.label = label;
    }

    @Override
    public long getFactor() {
        return factor;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    public TimeScale getTimeScale() {
        return scale;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public ScaleOption getScale() {
        return getTimeScale();
    }
}
