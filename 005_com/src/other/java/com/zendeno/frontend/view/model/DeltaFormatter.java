/*
 * Turns a Delta into display text: either the difference followed by the percentage, or the
 * percentage followed by the difference. ValueFormatter does the number formatting of the
 * difference, while signs and percentages are written here. deltaAsLong gives the matching numeric
 * value for a display type.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.display.units.ScaleOption;

public class DeltaFormatter {
    public static String format(Delta delta,
                                DifferenceDisplayType displayType,
                                StatisticsUnit unit,
                                ScaleOption scaleOption,
                                boolean isTree,
                                boolean usePM,
                                boolean absoluteReferenceCpu) {

        StringBuilder b = new StringBuilder();
        appendDelta(b, delta, displayType, unit, scaleOption, isTree, usePM, absoluteReferenceCpu);
        return b.toString();
    }

    /**
     * Appends the string representation of the given delta.
     */
    public static void appendDelta(StringBuilder b,
                                   Delta delta,
                                   DifferenceDisplayType displayType,
                                   StatisticsUnit unit,
                                   ScaleOption displayOption,
                                   boolean isTree,
                                   boolean usePM,
                                   boolean absoluteReferenceCpu) {

        // A signed value display always uses the values layout.
        displayType = usePM ? DifferenceDisplayType.VALUES : displayType;

        // For a tree cell with difference 50 and ratio 0.25, VALUES writes the signed, formatted
        // 50 and then " (+25 %)". PERCENTAGES writes "+25 %" and then the signed value in
        // parentheses.
        switch (displayType) {
            case VALUES:
                appendValue(b, delta, unit, displayOption, false, usePM, absoluteReferenceCpu);
                if (isTree) {
                    appendPercent(b, delta, true);
                }
                break;
            case PERCENTAGES:
                if (isTree) {
                    appendPercent(b, delta, false);
                }
                // usePM is passed as false here, which matches its value, since a true usePM was
                // already forced into the VALUES branch above.
                appendValue(b, delta, unit, displayOption, isTree, false, absoluteReferenceCpu);
                break;
            default:
                throw new AssertionError(displayType);
        }
    }

    private static void appendValue(StringBuilder b,
                                    Delta delta,
                                    StatisticsUnit unit,
                                    ScaleOption displayOption,
                                    boolean isTree,
                                    boolean usePM,
                                    boolean absoluteReferenceCpu) {
        if (isTree) {
            b.append(" (");
        }

        long value = delta.getDelta();

        // Only zero and positive values get a sign from this method: zero gets a plus-minus sign,
        // positive values a plus, and negative values none.
        appendSign(b, value);

        // With absoluteReferenceCpu set, time differences are written as events instead of a unit
        // value, and size differences get ValueFormatter.appendEstimatedTotal appended after the
        // value.
        if (unit == StatisticsUnit.TIME && absoluteReferenceCpu) {
            ValueFormatter.appendEvents(b, value);
        } else {
            ValueFormatter.appendValueSigned(b, value, unit, displayOption, usePM);

            if (unit == StatisticsUnit.SIZE && absoluteReferenceCpu) {
                ValueFormatter.appendEstimatedTotal(b);
            }
        }

        if (isTree) {
            b.append(")");
        }
    }

    private static void appendPercent(StringBuilder b, Delta delta, boolean surroundedByBraces) {
        if (surroundedByBraces) {
            b.append(" (");
        }

        float value2 = delta.getRatio();

        appendSignFloat(b, value2);

        // Positive infinity from a zero base shows as "+Inf %"; any other ratio is rounded to a
        // whole percent, so 0.257 shows as 26.
        if (Float.isInfinite(value2)) {
            b.append("Inf");
        } else {
            b.append(Math.round(value2 * 100));
        }

        b.append(" %");

        if (surroundedByBraces) {
            b.append(")");
        }
    }

    private static void appendSign(StringBuilder b, long value) {
        if (value == 0) {
            b.append('\u00B1');
        } else if (value > 0) {
            b.append('+');
        }
    }

    private static void appendSignFloat(StringBuilder b, float value) {
        if (value == 0) {
            b.append('\u00B1');
        } else if (value > 0) {
            b.append('+');
        }
    }

    /**
     * Returns the delta as a long for the given display type.
     */
    public static long deltaAsLong(Delta delta, DifferenceDisplayType displayType) {
        final long result;

        switch (displayType) {
            case VALUES:
                result = delta.getDelta();
                break;
            case PERCENTAGES:
                float value2 = delta.getRatio();

                // Unlike the text, the percentage is truncated rather than rounded (0.257 gives
                // 25), and an infinite ratio maps to 0.
                if (Float.isInfinite(value2)) {
                    result = 0;
                } else {
                    result = (long)(value2 * 100);
                }
                break;
            default:
                throw new AssertionError(displayType);
        }

        return result;
    }
}
