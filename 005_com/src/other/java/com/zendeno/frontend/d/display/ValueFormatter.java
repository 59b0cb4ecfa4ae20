/*
 * Turns statistics values into display text: plain counts, values scaled to a single best unit or
 * split across mixed units, percentage ratios, and deltas that combine a value with a percentage.
 * appendValue, appendValueSigned and appendValueScaled form a chain that fills in defaults (no
 * forced sign, precision 100). The scaled path takes its unit list from the scale's ScaleKind and
 * returns the scale actually used. All output is appended to a StringBuilder supplied by the
 * caller.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.display.units.ScaleKind;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;
import com.zendeno.display.units.Unit2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.view.settings.TimeViewSettings;

import java.util.Calendar;
import java.util.List;

public class ValueFormatter {

    /**
     * Default multiple of a unit's factor above which that unit is used.
     */
    private static final int DEFAULT_PRECISION = 100;

    /**
     * Formats the value in the given unit and scale.
     */
    public static String formatValue(long value, StatisticsUnit unit, ScaleOption scale) {
        StringBuilder b = new StringBuilder();
        appendValue(b, value, unit, scale);
        return b.toString();
    }

    public static ScaleOption appendValue(StringBuilder b,
                                          long value,
                                          StatisticsUnit unit,
                                          ScaleOption scale) {
        return appendValueSigned(b, value, unit, scale, false);
    }

    public static ScaleOption appendValueSigned(StringBuilder b,
                                                long value,
                                                StatisticsUnit unit,
                                                ScaleOption scale,
                                                boolean sign) {
        return appendValueScaled(b, value, unit, scale, sign, DEFAULT_PRECISION);
    }

    public static ScaleOption appendValueScaled(StringBuilder b,
                                                long value,
                                                StatisticsUnit unit,
                                                ScaleOption scale,
                                                boolean sign,
                                                int precision) {
        // Counts and samples carry no unit. They are printed as plain numbers, and null is
        // returned because no scale was used.
        if (unit == StatisticsUnit.COUNT || unit == StatisticsUnit.SAMPLES) {
            b.append(NumberFormatter.formatLong(value));
            return null;
        }
        else {
            if (scale == null) {
                // Without an explicit scale, the unit type's key is used. If that is also null,
                // control falls through to the AssertionError.
                scale = unit.getUnitType().getKey();
            }

            if (scale != null) {
                return appendScaled(b,
                                    value,
                                    scale,
                                    sign,
                                    precision);
            }
        }

        throw new AssertionError(unit);
    }

    private static ScaleOption appendScaled(StringBuilder b,
                                            long value,
                                            ScaleOption scale,
                                            boolean forceSign,
                                            long precision) {
        ScaleKind scaleKind = scale.getScaleKind();
        ScaleOption mixedUnits = scaleKind.getMixedUnits();
        // The kind's mixed-units scale splits the value across every unit; any other scale selects
        // a single unit.
        if (scale == mixedUnits) {
            appendUnitParts(b, value, scaleKind.getUnits());
            return mixedUnits;
        }
        else {
            return appendUnitSingle(b,
                                    value,
                                    scaleKind.getUnits(),
                                    scale,
                                    precision,
                                    forceSign);
        }
    }

    /**
     * Appends the value split into all units from the largest fitting one down to the
     * smallest.
     */
    private static void appendUnitParts(StringBuilder b,
                                        long value,
                                        List<? extends Unit2> units) {
        // Expects units ordered from largest factor to smallest, with the base unit last. With
        // factors 3600, 60 and 1, the value 3725 prints 1, 2 and 5, each with its unit's suffix
        // and separated by spaces. For 125, the 3600 unit is skipped. A value of 0 skips every
        // unit except the base unit, which prints 0.
        long nextValue = Math.abs(value);
        boolean display = false;
        Unit2 baseUnit = units.get(units.size() - 1);
        for (Unit2 unit : units) {
            long factor = unit.getFactor();

            // Skip leading units that are larger than the value, except the smallest unit
            if (!display && nextValue < factor && unit != baseUnit) {
                continue;
            }

            if (display) {
                b.append(' ');
            }

            long componentValue = nextValue / factor;
            // Components come from the absolute value, so for a negative input each component gets
            // its own minus sign: -125 prints -2 and -5.
            appendSigned(b, componentValue, value);
            b.append(unit.getSuffix());
            nextValue -= componentValue * factor;
            display = true;
        }
    }

    /**
     * Appends the value in the best matching single unit.
     */
    private static ScaleOption appendUnitSingle(StringBuilder buffer,
                                                long value,
                                                List<? extends Unit2> units,
                                                ScaleOption scale,
                                                long precision,
                                                boolean forceSign) {
        long displayValue = Math.abs(value);
        // Automatic unit selection applies only for a null or automatic scale without a forced
        // sign. Otherwise the loop stops at the unit whose scale matches, or at the base unit.
        boolean dropSmallValues = (scale == null || scale.isAutomatic()) && !forceSign;

        for (Unit2 unit : units) {
            long factor = unit.getFactor();
            ScaleOption unitScale = unit.getScale();

            // A unit of factor 1 always ends the loop, so units after it are never reached. With
            // the default precision of 100, 250,000 selects a factor-1000 unit and prints 250,
            // since integer division truncates toward zero.
            if (factor == 1 || (dropSmallValues && displayValue > precision * factor) ||
                (unitScale != null && scale == unitScale)) {
                appendSigned(buffer, value / factor, value);
                buffer.append(unit.getSuffix());
                return unitScale;
            }
        }

        // Reached only when the list has no unit of factor 1 and no unit matched the scale.
        throw new IllegalStateException();
    }

    private static void appendSigned(StringBuilder buffer,
                                     long componentValue,
                                     long fullValue) {
        // Division can truncate a negative value to 0: for example, -500 / 1000 gives 0, so a
        // minus is added and "-0" is printed. Components that are already negative get no extra
        // minus.
        if (fullValue < 0 && componentValue >= 0) {
            // The component has lost the sign of the full value
            buffer.append('-');
        }
        buffer.append(NumberFormatter.formatLong(componentValue));
    }

    public static void appendPercent(StringBuilder buffer,
                                     long value,
                                     long compareValue,
                                     boolean addBrackets) {
        appendPercentScaled(buffer, value, compareValue, addBrackets, 0);
    }

    public static void appendPercentScaled(StringBuilder buffer,
                                           long value,
                                           long compareValue,
                                           boolean addBrackets,
                                           int precision) {
        // The ratio is compareValue / value and is multiplied by 100 only during rounding. When
        // both are 0 the ratio is 0. When only value is 0 the ratio is positive infinity, which
        // prints "+Inf %" even for a negative compareValue. For example, value 200 and compare 50
        // give 0.25, which prints "+25.0 %".
        double percentage = value == 0 && compareValue == 0
                            ? 0
                            :
                            value == 0 ?
                            Double.POSITIVE_INFINITY :
                            (compareValue * 1f) / value;
        if (addBrackets) {
            buffer.append(" (");
        }

        if (percentage == 0.0) {
            // A zero ratio, whether from both inputs being 0 or from compareValue being 0, prints
            // "±0 %".
            buffer.append('\u00B1');
        }
        else if (percentage > 0) {
            buffer.append('+');
        }

        if (Double.isInfinite(percentage)) {
            buffer.append("Inf");
        }
        else if (percentage == 0) {
            buffer.append(String.valueOf(0));
        }
        else {
            double factor = getPrecisionFactor(precision);
            double roundedPercentage = Math.round(100f * factor * percentage) / factor;
            // A small negative ratio such as -0.001 rounds to 0.0 and has no other sign, so a
            // minus is added and "-0.0 %" is printed.
            if (roundedPercentage == 0.0 && compareValue < 0) {
                buffer.append('-');
            }
            buffer.append(roundedPercentage);
        }
        buffer.append(" %");

        if (addBrackets) {
            buffer.append(")");
        }
    }

    /**
     * Computes 10 to the power of precision. Precision 2 gives 100, so a ratio of 0.12345 becomes
     * round(1234.5) / 100 = 12.35. Zero or negative precision gives 1, which rounds to whole
     * percents.
     */
    private static double getPrecisionFactor(int precision) {
        int result = 1;

        for (int i = 0; i < precision; i++) {
            result *= 10;
        }
        return result;
    }

    public static void appendDelta(StringBuilder buffer,
                                   long difference,
                                   long value,
                                   DifferenceDisplayType displayType,
                                   StatisticsUnit unit,
                                   ScaleOption scale) {
        // The percentage is the difference relative to value. VALUES mode prints the signed
        // difference first with the percentage in brackets; the other mode prints the percentage
        // first with the difference in brackets.
        if (displayType == DifferenceDisplayType.VALUES) {
            appendWithSign(buffer, difference, false, unit, scale);
            appendPercent(buffer, value, difference, true);
        }
        else {
            appendPercent(buffer, value, difference, false);
            appendWithSign(buffer, difference, true, unit, scale);
        }
    }

    public static void appendWithSign(StringBuilder builder,
                                      long diff,
                                      boolean brackets,
                                      StatisticsUnit unit,
                                      ScaleOption scale) {
        if (brackets) {
            builder.append(" (");
        }
        // Only positive differences get a '+'. A negative difference takes its minus from
        // appendValue, and zero gets no sign.
        if (diff > 0) {
            builder.append("+");
        }

        appendValue(builder, diff, unit, scale);
        if (brackets) {
            builder.append(")");
        }
    }

    public static void appendTimeWithAverage(long time,
                                             int count,
                                             StringBuilder b,
                                             TimeViewSettings settings,
                                             TimeScale scaleOption) {
        appendValue(b, time, StatisticsUnit.TIME, scaleOption);
        // The average is shown only when enabled and count is positive, which also prevents
        // division by zero; integer division truncates it. A trailing space is always appended.
        if (settings.isShowAverage() && count > 0) {
            b.append(" [");
            appendValue(b, time / count, StatisticsUnit.TIME, scaleOption);
            b.append(']');
        }

        b.append(' ');
    }

    public static void appendEvents(StringBuilder b, long peak) {
        b.append(peak);
        b.append(' ');
        b.append(FrontendMessages.getMessage("events.abbreviation"));
    }

    public static void appendEstimatedTotal(StringBuilder b) {
        b.append(" est. total");
    }

    public static long toPreviousPeriod(long time) {
        // Outside test mode the time is returned unchanged. In test mode the year and month are
        // replaced with the current ones and then moved back one month, or back one day when the
        // current month is January. For example, when run in March, a timestamp is first placed in
        // March of the current year and then moved to February.
        if (FrontendApplication.isTestMode()) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(time);

            Calendar cur = Calendar.getInstance();
            now.set(Calendar.YEAR, cur.get(Calendar.YEAR));
            now.set(Calendar.MONTH, cur.get(Calendar.MONTH));

            if (cur.get(Calendar.MONTH) == Calendar.JANUARY) {
                now.add(Calendar.DATE, -1);
            }
            else {
                now.add(Calendar.MONTH, -1);
            }

            return now.getTimeInMillis();
        }

        return time;
    }
}
