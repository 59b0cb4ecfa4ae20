package com.zendeno.frontend.comparison.model;

import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.detail.MetricFormatter;
import com.zendeno.frontend.tables.MeasureUnit;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Utility methods to format comparison values.
 */
public class ValueFormatter {

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Formats the given range to a string.
     *
     * @param range       The range to format.
     * @param sortBy      The sorting under which this range is displayed.
     * @param type        The unit under which this range is displayed.
     * @param unit        The time unit.
     * @param isValuePart Whether this is the value part of a column. Otherwise, it is the percentage part.
     * @return The formatted range value.
     */
    public static String


    format(Range range, SortBy sortBy, MeasureUnit type, Unit unit, boolean isValuePart, boolean ignoreNA) {
        StringBuffer result = new StringBuffer();
        appendFormatted(result, range, sortBy, type, unit, isValuePart, ignoreNA);
        return result.toString();
    }

    public static void


    appendFormatted(StringBuffer result, Range range, SortBy sortBy, MeasureUnit type, Unit unit, boolean isValuePart, boolean ignoreNAPackage) {
        // When ignoreNAPackage is set the percentage order is never used, and the absolute value
        // always comes first.
        if (ignoreNAPackage)
            sortBy = SortBy.VALUES;

        switch (sortBy) {
        case VALUES:
            // In value order, the absolute value is shown bare and the percentage follows in
            // parentheses, as in "+5 (+10 %)".
            appendAbsolute(result, range, type, unit, false, ignoreNAPackage);

            // Append the percentage in parentheses after the absolute value.
            if (isValuePart)
                appendPercent(result, range, true);
            break;

        case PERCENTAGES:
            if (isValuePart)
                appendPercent(result, range, false);
            // In percentage order this reverses, as in "+10 % (+5)"; outside the value part only
            // the absolute value is shown, without parentheses.
            appendAbsolute(result, range, type, unit, isValuePart, ignoreNAPackage);
            break;

        default:
            // Any other sort mode fails here at once.
            throw new AssertionError(sortBy);
        }
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Appends the absolute value of the given range to the string.
     *
     * @param result         The buffer to append to.
     * @param range         The range to format.
     * @param type            The unit to use.
     * @param unit            The time unit.
     * @param useParentheses Whether the value should be surrounded by parentheses.
     */
    private static void
    appendAbsolute(StringBuffer result, Range range, MeasureUnit type, Unit unit, boolean useParentheses, boolean ignoreNA) {
        if (useParentheses)
            result.append(" (");

        long absoluteValue = range.getAbsolute();
        appendSign(result, absoluteValue);
        MetricFormatter.appendFormatted(result, absoluteValue, type, unit, ignoreNA);

        if (useParentheses)
            result.append(")");
    }

    /**
     * Appends the percentage value of the given range to the string.
     *
     * @param result         The buffer to append to.
     * @param range          The range to format.
     * @param useParentheses Whether the value should be surrounded by parentheses.
     */
    private static void
    appendPercent(StringBuffer result, Range range, boolean useParentheses) {
        if (useParentheses)
            result.append(" (");

        float percent = range.getPercent();
        appendFloatSign(result, percent);

        if (Float.isInfinite(percent))
            result.append("Inf");
        else
            result.append(Math.round(percent * 100.0f));

        result.append(" %");

        if (useParentheses)
            result.append(")");
    }

    /**
     * Appends an sign that corresponds to the given value to
     * the string.
     *
     * @param result The string to append the sign to.
     * @param value  The value to examine.
     */
    private static void
    appendSign(StringBuffer result, long value) {
        // Zero gets a plus-minus sign, positive values a '+'; negative values already carry their
        // own minus sign.
        if (value == 0)
            result.append('\u00b1');
        else if (value > 0)
            result.append('+');
    }

    /**
     * Appends an sign that corresponds to the given float value to
     * the string.
     *
     * @param result The string to append the sign to.
     * @param value  The value to examine.
     */
    private static void
    appendFloatSign(StringBuffer result, float value) {
        // NaN matches neither test and so gets no sign.
        if (value == 0.0f)
            result.append('\u00b1');
        else if (value > 0f)
            result.append('+');
    }

    /**
     * Gets internal representation of the value shown under the given
     * {@code range} and {@code sortBy}, useful for insertion into a table model.
     */
    public static long
    getValue(Range range, SortBy sortBy) {
        long value;

        switch (sortBy) {
        case VALUES:
            return range.getAbsolute();

        case PERCENTAGES:
            float percent = range.getPercent();
            // Infinite percentages become 0 so they sort like no change; the cast truncates, so
            // 0.129f gives 12.
            value = Float.isInfinite(percent) ? 0 : (long)(percent * 100.0f);
            break;

        default:
            throw new AssertionError(sortBy);
        }

        return value;
    }
}
