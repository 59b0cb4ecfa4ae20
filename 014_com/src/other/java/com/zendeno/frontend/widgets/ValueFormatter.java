/*
 * Appends profiler values as text: times in microseconds, sizes in bytes, and plain counts, using
 * either a chosen unit or an automatic one. It also appends percentage comparisons and averages.
 * Every method writes into a StringBuilder supplied by the caller. appendFormatted picks the time
 * or size path from the ValueKind, and appendNumber restores the sign when one unit part loses it.
 * Units are decimal, so a kilobyte is 1000 bytes.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.widgets.values.ValueKind;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.view.config.option.TimeUnit2;
import com.zendeno.view.config.option.UnitScale;

public class ValueFormatter {
    private static final int MICROS_PER_MILLI = 1000;
    private static final int MICROS_PER_SECOND = 1000 * MICROS_PER_MILLI;

    private static final int BYTES_PER_KB = 1000;
    private static final int BYTES_PER_MB = 1000 * BYTES_PER_KB;

    private static final int PERCENT_SCALE = 100;

    private static final String SECONDS_SUFFIX = " s";
    private static final String MILLIS_SUFFIX = " ms";
    private static final String MICROS_SUFFIX = " \u00B5s";

    private static final String MEGABYTES_SUFFIX = " MB";
    private static final String KILOBYTES_SUFFIX = " kB";
    private static final String BYTES_SUFFIX = " bytes";

    /**
     * Same as appendFormatted with exactValuesOnly false, so automatic unit choice is allowed.
     */
    public static void appendValue(StringBuilder builder,
                                   long value,
                                   ValueKind kind,
                                   UnitScale scale) {
        appendFormatted(builder, value, kind, scale, false);
    }

    /**
     * The scale is cast to the type that matches the kind, so a TIME kind with a size scale throws
     * ClassCastException; a null scale passes the cast. Any kind other than TIME, SIZE and COUNT
     * raises AssertionError.
     */
    public static void appendFormatted(StringBuilder builder,
                                       long value,
                                       ValueKind kind,
                                       UnitScale scale,
                                       boolean exactValuesOnly) {
        switch (kind) {
            case TIME:
                appendTime(builder, value, (TimeUnit2) scale, exactValuesOnly);
                break;
            case SIZE:
                appendSize(builder, value, (SizeUnit) scale, exactValuesOnly);
                break;
            case COUNT:
                builder.append(FrontendApplication.formatNumber(value));
                break;
            default:
                throw new AssertionError(kind);
        }
    }

    private static void appendTime(StringBuilder builder,
                                   long value,
                                   TimeUnit2 unit,
                                   boolean exactValuesOnly) {
        // Thresholds are tested on the absolute value so negative differences choose units the
        // same way as positive ones.
        long magnitude = Math.abs(value);

        // Once a larger unit is written, every smaller unit is written too. For example, 3,004,005
        // µs gives "3 s 4 ms 5 µs" and 2,000,000 µs gives "2 s 0 ms 0 µs". Each part of a negative
        // value carries its own minus, so -1,500 µs gives "-1 ms -500 µs".
        if (unit == TimeUnit2.MIXED_UNITS) {
            boolean wrote = false;

            if (magnitude >= MICROS_PER_SECOND) {
                long whole = magnitude / MICROS_PER_SECOND;
                appendNumber(builder, whole, value);
                builder.append(SECONDS_SUFFIX);
                magnitude -= whole * MICROS_PER_SECOND;
                wrote = true;
            }

            if (wrote || magnitude >= MICROS_PER_MILLI) {
                if (wrote) {
                    builder.append(' ');
                }

                long whole = magnitude / MICROS_PER_MILLI;
                appendNumber(builder, whole, value);
                builder.append(MILLIS_SUFFIX);
                magnitude -= whole * MICROS_PER_MILLI;
                wrote = true;
            }

            if (wrote) {
                builder.append(' ');
            }

            appendNumber(builder, magnitude, value);
            builder.append(MICROS_SUFFIX);
        } else {
            // A null or AUTOMATIC unit chooses automatically unless exactValuesOnly is set. In
            // that case those units fall through to microseconds.
            boolean automaticUnit = (unit == null || unit == TimeUnit2.AUTOMATIC) && !exactValuesOnly;
            // Reads as (automatic and over 100 s) or explicit SECONDS. The test is strict, so
            // 100,000,000 µs prints as 100000 ms and 150,000 µs prints as 150 ms. Division
            // truncates toward zero, so -500 µs in seconds prints "-0 s".
            if (automaticUnit && magnitude > 100 * MICROS_PER_SECOND || unit == TimeUnit2.SECONDS) {
                appendNumber(builder, value / MICROS_PER_SECOND, value);
                builder.append(SECONDS_SUFFIX);
            } else if (automaticUnit && magnitude > 100 * MICROS_PER_MILLI || unit == TimeUnit2.MILLISECONDS) {
                appendNumber(builder, value / MICROS_PER_MILLI, value);
                builder.append(MILLIS_SUFFIX);
            } else {
                appendNumber(builder, value, value);
                builder.append(MICROS_SUFFIX);
            }
        }
    }

    private static void appendSize(StringBuilder builder,
                                   long value,
                                   SizeUnit unit,
                                   boolean exactValuesOnly) {
        long magnitude = Math.abs(value);

        // Same scheme as the mixed time output, with MB, kB and bytes: 2,500,300 bytes gives "2 MB
        // 500 kB 300 bytes".
        if (unit == SizeUnit.MIXED_UNITS) {
            boolean wrote = false;

            if (magnitude >= BYTES_PER_MB) {
                long whole = magnitude / BYTES_PER_MB;
                appendNumber(builder, whole, value);
                builder.append(MEGABYTES_SUFFIX);
                magnitude -= whole * BYTES_PER_MB;
                wrote = true;
            }

            if (wrote || magnitude >= BYTES_PER_KB) {
                if (wrote) {
                    builder.append(' ');
                }

                long whole = magnitude / BYTES_PER_KB;
                appendNumber(builder, whole, value);
                builder.append(KILOBYTES_SUFFIX);
                magnitude -= whole * BYTES_PER_KB;
                wrote = true;
            }

            if (wrote) {
                builder.append(' ');
            }

            appendNumber(builder, magnitude, value);
            builder.append(BYTES_SUFFIX);
        } else {
            // Thresholds work as in appendTime: over 100 MB prints megabytes, over 100 kB prints
            // kilobytes, and anything else prints bytes. For example, 150,000 bytes prints as 150
            // kB.
            boolean automaticUnit = (unit == null || unit == SizeUnit.AUTOMATIC) && !exactValuesOnly;
            if (automaticUnit && magnitude > 100 * BYTES_PER_MB || unit == SizeUnit.MEGABYTES) {
                appendNumber(builder, value / BYTES_PER_MB, value);
                builder.append(MEGABYTES_SUFFIX);
            } else if (automaticUnit && magnitude > 100 * BYTES_PER_KB || unit == SizeUnit.KILOBYTES) {
                appendNumber(builder, value / BYTES_PER_KB, value);
                builder.append(KILOBYTES_SUFFIX);
            } else {
                appendNumber(builder, value, value);
                builder.append(BYTES_SUFFIX);
            }
        }
    }

    // Adds a minus sign when the original value is negative but this part is not
    private static void appendNumber(StringBuilder builder,
                                     long value,
                                     long signSource) {
        // The minus is added only to a zero or positive part, so a part that is already negative,
        // such as value / MICROS_PER_SECOND, is not signed twice.
        if (signSource < 0 && value >= 0) {
            builder.append('-');
        }
        builder.append(FrontendApplication.formatNumber(value));
    }

    /**
     * The figure printed is secondValue as a rounded percentage of firstValue. For example, 200
     * and 300 give "+150 %", equal values give "+100 %", and a second value of 0 gives "±0 %".
     */
    public static void appendPercentChange(StringBuilder builder,
                                           long firstValue,
                                           long secondValue,
                                           boolean addParentheses) {
        float percentChange;
        // Both zero prints "±0 %". A zero first value with any other second value prints "+Inf %",
        // even when the second value is negative.
        if (firstValue == 0 && secondValue == 0) {
            percentChange = 0;
        } else if (firstValue == 0) {
            percentChange = Float.POSITIVE_INFINITY;
        } else {
            percentChange = 1.0f * secondValue / firstValue;
        }
        if (addParentheses) {
            builder.append(" (");
        }
        // Zero gets a plus-minus sign and positive figures a plus. Negative figures rely on the
        // minus already carried by the rounded long.
        if (percentChange == 0)  {
            builder.append('\u00B1');
        } else if (percentChange > 0) {
            builder.append('+');
        }
        if (Float.isInfinite(percentChange)) {
            builder.append("Inf");
        } else {
            builder.append(Math.round(percentChange * PERCENT_SCALE));
        }
        builder.append(" %");
        if (addParentheses) {
            builder.append(")");
        }
    }

    /**
     * The reference value is the base of the percentage. VALUES puts the signed value first and
     * the percentage in parentheses. Any other type puts the percentage first and the signed value
     * in parentheses.
     */
    public static void appendDifference(StringBuilder builder,
                                        long value,
                                        long referenceValue,
                                        DifferenceDisplayType type,
                                        ValueKind kind,
                                        UnitScale units) {
        if (type == DifferenceDisplayType.VALUES) {
            appendDeltaPart(builder, value, false, kind, units);
            appendPercentChange(builder, referenceValue, value, true);
        } else {
            appendPercentChange(builder, referenceValue, value, false);
            appendDeltaPart(builder, value, true, kind, units);
        }
    }

    /**
     * A plus sign is added only for positive values; zero gets none.
     */
    public static void appendDeltaPart(StringBuilder builder, long value, boolean parentheses, ValueKind kind, UnitScale units) {
        if (parentheses) {
            builder.append(" (");
        }
        if (value > 0) {
            builder.append("+");
        }
        appendValue(builder, value, kind, units);
        if (parentheses) {
            builder.append(")");
        }
    }

    /**
     * Appends the total and, when averages are enabled and count is positive, the average in
     * brackets, computed by integer division. For example, 10,000 µs over 4 calls shows an average
     * of 2,500 µs. A trailing space is always appended. The settings' time unit must be a
     * TimeUnit2, or the cast fails.
     */
    public static void appendAverage(long value, int count, StringBuilder str, CallTreeSettings setting) {
        TimeUnit2 timeUnits = (TimeUnit2) setting.getTimeUnit();
        appendValue(str, value, ValueKind.TIME, timeUnits);
        if (setting.isShowAverage() && count > 0) {
            str.append(" [");
            appendValue(str, value / count, ValueKind.TIME, timeUnits);
            str.append(']');
        }
        str.append(' ');
    }
}
