/*
 * Turns a ValueDelta into display text. appendDelta chooses the order from the display type.
 * VALUES writes the signed difference and, when labeled, the percentage in parentheses after it.
 * PERCENTAGES writes the percentage and then the value in parentheses, but writes only the value
 * when not labeled. valueForMode returns the single number matching the same display choice.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.frontend.units.ValueKind;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.UnitScale;

public class DeltaFormatter {

    public static String formatDelta(ValueDelta delta, DifferenceDisplayType displayType,
                                     ValueKind kind, UnitScale scale,
                                     boolean labeled, boolean percent) {
        StringBuilder builder = new StringBuilder();
        appendDelta(builder, delta, displayType, kind, scale, labeled, percent);
        return builder.toString();
    }

    public static void appendDelta(StringBuilder builder, ValueDelta delta,
                                   DifferenceDisplayType displayType,
                                   ValueKind kind, UnitScale scale,
                                   boolean labeled, boolean percent) {
        // The percent flag forces VALUES order whatever displayType says, and it is also passed to
        // the value formatter as its grouped argument.
        DifferenceDisplayType displayMode = percent ? DifferenceDisplayType.VALUES : displayType;
        switch (displayMode) {
            case VALUES:
                appendValue(builder, delta, kind, scale, false, percent);
                if (labeled) {
                    appendPercent(builder, delta, true);
                }
                break;
            case PERCENTAGES:
                if (labeled) {
                    appendPercent(builder, delta, false);
                }
                appendValue(builder, delta, kind, scale, labeled, percent);
                break;
            // The two handled types never reach this; any other constant throws with the requested
            // displayType.
            default:
                throw new AssertionError(displayType);
        }
    }

    private static void appendValue(StringBuilder builder, ValueDelta delta, ValueKind kind,
            UnitScale scale, boolean showingPercentageFirst, boolean grouped) {
        if (showingPercentageFirst) {
            builder.append(" (");
        }
        long value = delta.getDifference();
        appendValueSign(builder, value);
        ValueFormatter.appendFormatted(builder, value, kind, scale, grouped);
        if (showingPercentageFirst) {
            builder.append(")");
        }
    }

    private static void appendPercent(StringBuilder builder, ValueDelta delta, boolean showingValueFirst) {
        if (showingValueFirst) {
            builder.append(" (");
        }
        float percent = delta.getPercent();
        appendPercentSign(builder, percent);
        // An infinite percent comes from a zero base and shows as "+Inf %". Otherwise the fraction
        // is scaled and rounded, so 0.257 gives "+26 %" and -0.1 gives "-10 %", with the minus
        // coming from the number itself.
        if (Float.isInfinite(percent)) {
            builder.append("Inf");
        } else {
            int integer = Math.round(100f * percent);
            builder.append(integer);
        }
        builder.append(" %");
        if (showingValueFirst) {
            builder.append(")");
        }
    }

    /**
     * Zero is marked with a plus-minus sign and positive values with '+'; negative values get no
     * sign here.
     */
    private static void appendValueSign(StringBuilder builder, long diff) {
        if (diff == 0) {
            builder.append('\u00b1');
        } else if (diff > 0) {
            builder.append('+');
        }
    }

    private static void appendPercentSign(StringBuilder builder, float percent) {
        if (percent == 0f) {
            builder.append('\u00b1');
        } else if (percent > 0f) {
            builder.append('+');
        }
    }

    public static long valueForMode(ValueDelta valueDelta, DifferenceDisplayType displayType) {
        long value;
        switch (displayType) {
            case VALUES:
                value = valueDelta.getDifference();
                break;
            case PERCENTAGES:
                float percent = valueDelta.getPercent();
                // Truncates instead of rounding, so 0.257 yields 25 while the text shows 26; an
                // infinite percent maps to 0.
                value = Float.isInfinite(percent) ? 0 : (long)(100f * percent);
                break;
            default:
                throw new AssertionError(displayType);
        }
        return value;
    }

}
