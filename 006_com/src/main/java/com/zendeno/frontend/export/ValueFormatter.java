/*
 * Time values are microseconds and sizes are bytes, both scaled in steps of 1000; counts go
 * straight to formatNumber. appendScaledValue dispatches on the kind to appendTime or appendSize.
 * These either split a value into mixed units or pick one unit, either fixed or chosen by
 * threshold. appendPair and appendTimeAverage build on appendValue.
 */
package com.zendeno.frontend.export;

import com.zendeno.session.view.Metric;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.d.b.panels.CallTree;

/**
 * Formats time, size and count values as well as their differences and percent changes.
 */
public class ValueFormatter {

    private static final int MICROS_PER_MILLI = 1000;
    private static final int MICROS_PER_SECOND = 1000 * 1000;
    /**
     * Units are decimal, so 1,500 bytes in mixed units gives "1 kB 500 bytes".
     */
    private static final int BYTES_PER_KB = 1000;
    private static final int BYTES_PER_MB = 1000 * 1000;

    private static final int PERCENT_BASE = 100;

    private static final String SECONDS_SUFFIX = " s";
    private static final String MILLIS_SUFFIX = " ms";
    private static final String MICROS_SUFFIX = " \u00b5s";
    private static final String MB_SUFFIX = " MB";
    private static final String KB_SUFFIX = " kB";
    private static final String BYTES_SUFFIX = " bytes";

    public static void appendValue(StringBuilder builder, long value, CallTree kind, UnitFamily unit) {
        appendScaledValue(builder, value, kind, unit, false);
    }

    /**
     * A TIME kind needs a TimeUnit2 and a SIZE kind a MemoryUnit, or the cast fails. A null unit
     * acts like AUTOMATIC. With scalingVirtual set, automatic units skip the thresholds and print
     * the base unit.
     */
    public static void appendScaledValue(StringBuilder builder, long value, CallTree kind, UnitFamily unit, boolean scalingVirtual) {
        switch (kind) {
            case TIME:
                appendTime(builder, value, (TimeUnit2)unit, scalingVirtual);
                break;

            case SIZE:
                appendSize(builder, value, (MemoryUnit)unit, scalingVirtual);
                break;

            case COUNT:
                builder.append(FrontendApplication.formatNumber(value));
                break;

            default:
                throw new AssertionError(kind);
        }
    }

    private static void appendTime(StringBuilder builder, long time, TimeUnit2 unit, boolean scalingVirtual) {
        long abs = Math.abs(time);
        // Mixed units take whole seconds, then milliseconds, then the remaining microseconds from
        // the absolute value. 3,004,005 gives "3 s 4 ms 5 µs" and 1,500 gives "1 ms 500 µs". Once
        // a larger unit is printed every smaller one follows, so 2,000,000 gives "2 s 0 ms 0 µs".
        if (unit == TimeUnit2.MIXED_UNITS) {
            boolean printedS = false;
            if (abs >= MICROS_PER_SECOND) {
                long seconds = abs / MICROS_PER_SECOND;
                appendNumber(builder, seconds, time);
                builder.append(SECONDS_SUFFIX);
                printedS = true;
                abs -= seconds * MICROS_PER_SECOND;
            }
            if (printedS || abs >= MICROS_PER_MILLI) {
                if (printedS) builder.append(' ');
                long millis = abs / MICROS_PER_MILLI;
                appendNumber(builder, millis, time);
                builder.append(MILLIS_SUFFIX);
                abs -= millis * MICROS_PER_MILLI;
                printedS = true;
            }
            if (printedS) {
                builder.append(' ');
            }
            appendNumber(builder, abs, time);
            builder.append(MICROS_SUFFIX);
        } else {
            // A fixed unit is used at any magnitude, with division truncating toward zero.
            // Thresholds switch units only above 100 of the larger unit: 250,000,000 gives "250
            // s", 150,000 gives "150 ms", and 90,000 stays in µs.
            boolean thresholds = (unit == null || unit == TimeUnit2.AUTOMATIC) && !scalingVirtual;
            if (thresholds && abs > 100 * MICROS_PER_SECOND || unit == TimeUnit2.SECONDS) {
                appendNumber(builder, time / MICROS_PER_SECOND, time);
                builder.append(SECONDS_SUFFIX);
            } else if (thresholds && abs > 100 * MICROS_PER_MILLI || unit == TimeUnit2.MILLISECONDS) {
                appendNumber(builder, time / MICROS_PER_MILLI, time);
                builder.append(MILLIS_SUFFIX);
            } else {
                appendNumber(builder, time, time);
                builder.append(MICROS_SUFFIX);
            }
        }
    }

    /**
     * Follows the same scheme as appendTime. 1,234,567 in mixed units gives "1 MB 234 kB 567
     * bytes"; automatic units give 150,000 as "150 kB" and 200,000,000 as "200 MB".
     */
    private static void appendSize(StringBuilder builder, long size, MemoryUnit unit, boolean scalingVirtual) {
        long abs = Math.abs(size);
        if (unit == MemoryUnit.MIXED_UNITS) {
            boolean printedS = false;
            if (abs >= BYTES_PER_MB) {
                long megabytes = abs / BYTES_PER_MB;
                appendNumber(builder, megabytes, size);
                builder.append(MB_SUFFIX);
                printedS = true;
                abs -= megabytes * BYTES_PER_MB;
            }
            if (printedS || abs >= BYTES_PER_KB) {
                if (printedS) builder.append(' ');
                long kilobytes = abs / BYTES_PER_KB;
                appendNumber(builder, kilobytes, size);
                builder.append(KB_SUFFIX);
                abs -= kilobytes * BYTES_PER_KB;
                printedS = true;
            }
            if (printedS) {
                builder.append(' ');
            }
            appendNumber(builder, abs, size);
            builder.append(BYTES_SUFFIX);
        } else {
            boolean thresholds = (unit == null || unit == MemoryUnit.AUTOMATIC) && !scalingVirtual;
            if (thresholds && abs > 100 * BYTES_PER_MB || unit == MemoryUnit.MEGABYTES) {
                appendNumber(builder, size / BYTES_PER_MB, size);
                builder.append(MB_SUFFIX);
            } else if (thresholds && abs > 100 * BYTES_PER_KB || unit == MemoryUnit.KILOBYTES) {
                appendNumber(builder, size / BYTES_PER_KB, size);
                builder.append(KB_SUFFIX);
            } else {
                appendNumber(builder, size, size);
                builder.append(BYTES_SUFFIX);
            }
        }
    }

    /**
     * Adds '-' when the part is non-negative but the whole value is negative. This covers
     * mixed-unit parts and quotients truncated to zero, so -500 µs forced to seconds gives "-0 s".
     */
    private static void appendNumber(StringBuilder stringBuilder, long number, long reference) {
        if (reference < 0 && number >= 0) {
            stringBuilder.append('-');
        }
        stringBuilder.append(FrontendApplication.formatNumber(number));
    }

    /**
     * Rounds 100 × newValue/originalValue to a whole percent. appendPair passes the delta as
     * newValue, so a base of 800,000 with a delta of 200,000 gives "+25 %" and a delta of -200,000
     * gives "-25 %". Two zeros give "±0 %", and a zero original with any other value gives "+Inf
     * %".
     */
    public static void appendPercentChange(StringBuilder builder, long originalValue, long newValue, boolean addParentheses) {
        float percent;
        if (originalValue == 0 && newValue == 0) {
            percent = 0;
        } else if (originalValue == 0) {
            percent = Float.POSITIVE_INFINITY;
        } else {
            percent = 1.0f * newValue / originalValue;
        }

        if (addParentheses) {
            builder.append(" (");
        }

        if (percent == 0) {
            builder.append('\u00b1');
        } else if (percent > 0) {
            builder.append('+');
        }
        if (Float.isInfinite(percent)) {
            builder.append("Inf");
        } else {
            builder.append(Math.round(PERCENT_BASE * percent));
        }
        builder.append(" %");
        if (addParentheses) {
            builder.append(")");
        }
    }

    /**
     * mainValue is the difference and referenceValue the base. VALUES order gives "+200 ms (+25
     * %)" and the other order gives "+25 % (+200 ms)".
     */
    public static void appendPair(StringBuilder builder, long mainValue, long referenceValue, DifferenceDisplayType order, CallTree kind, UnitFamily unit) {
        if (order == DifferenceDisplayType.VALUES) {
            appendDelta(builder, mainValue, false, kind, unit);
            appendPercentChange(builder, referenceValue, mainValue, true);
        } else {
            appendPercentChange(builder, referenceValue, mainValue, false);
            appendDelta(builder, mainValue, true, kind, unit);
        }
    }

    public static void appendDelta(StringBuilder builder, long delta, boolean addParentheses, CallTree kind, UnitFamily unit) {
        if (addParentheses) {
            builder.append(" (");
        }
        if (delta > 0) {
            builder.append("+");
        }
        appendValue(builder, delta, kind, unit);
        if (addParentheses) {
            builder.append(")");
        }
    }

    /**
     * The average uses integer division and is shown only when the metric asks for it and
     * invocations is positive. 600,000 over 3 gives "600 ms [200 ms] ", always with a trailing
     * space.
     */
    public static void appendTimeAverage(long sum, int invocations, StringBuilder stringBuilder, Metric criterion) {
        TimeUnit2 unit = (TimeUnit2)criterion.getTimeScale();
        appendValue(stringBuilder, sum, CallTree.TIME, unit);
        if (criterion.isShowAverageTime() && invocations > 0) {
            stringBuilder.append(" [");
            appendValue(stringBuilder, sum / invocations, CallTree.TIME, unit);
            stringBuilder.append(']');
        }
        stringBuilder.append(' ');
    }


}
