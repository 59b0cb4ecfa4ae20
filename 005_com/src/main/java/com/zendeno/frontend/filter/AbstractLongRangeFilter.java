/*
 * Filters rows by a long value that a subclass extracts, and keeps it if the value falls within
 * fixed inclusive bounds. The bounds come from a LongRange: minValue and maxValue have already
 * turned an open side into Long.MIN_VALUE or Long.MAX_VALUE, and a ScaledLongRange also fixes the
 * display scale. valueText formats each bound with ValueFormatter at a scale both bounds share. If
 * the two differing bounds print the same, it retries at a smaller scale. FormattedRange then
 * picks the comparison wording from which texts are empty or equal.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public abstract class AbstractLongRangeFilter<T> extends AbstractFilter<T> {

    /**
     * Both bounds are inclusive, and Long.MIN_VALUE or Long.MAX_VALUE marks an open side.
     */
    private final long lowerBound;
    private final long upperBound;
    /**
     * Stays null unless the range is a ScaledLongRange, and valueText then falls back to
     * defaultScale.
     */
    private ScaleOption scale;

    public AbstractLongRangeFilter(LongRange range, Runnable callback) {
        // A null range gives the bounds 0 to 0, so only the value 0 matches.
        this(range == null ? 0 : range.minValue(), range == null ? 0 : range.maxValue(), callback);
        scale = scaleOf(range);
    }

    private ScaleOption scaleOf(LongRange range) {
        return range instanceof ScaledLongRange ? ((ScaledLongRange) range).getUnit().getScale() : null;
    }

    public AbstractLongRangeFilter(long lowerBound, long upperBound, Runnable callback) {
        super(callback);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    protected abstract long extractValue(T e);

    protected abstract ScaleOption defaultScale();

    protected abstract StatisticsUnit units();

    @Override
    public boolean test(T o1) {
        return matches(extractValue(o1));
    }

    protected boolean matches(long value) {
        // Inclusive check, but the two sentinels never match even on an open side. For bounds
        // MIN_VALUE to 100, the value 50 matches, while MIN_VALUE and MAX_VALUE do not.
        return value >= lowerBound && value <= upperBound && value != Long.MIN_VALUE && value != Long.MAX_VALUE;
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    @Override
    public String valueText() {
        // Note that for equality filters, lower bound and upper bound are the same.
        long offset = offset();
        // Only finite bounds are shifted by offset(). Sentinels are passed unchanged so
        // formatBound can recognise them and leave their text empty. The upper bound is the first
        // argument.
        return formatRange(upperBound == Long.MAX_VALUE ? Long.MAX_VALUE : upperBound - offset, lowerBound == Long.MIN_VALUE ? Long.MIN_VALUE : lowerBound - offset, units(),
                scale != null ? scale : defaultScale()).format();
    }

    protected long offset() {
        return 0;
    }

    protected FormattedRange formatRange(long upperValue, long lowerValue, StatisticsUnit units, ScaleOption scale) {
        StringBuilder upperBuilder = new StringBuilder();
        // The upper bound is formatted first, and the scale that comes back is reused for the
        // lower bound so both texts share one scale.
        ScaleOption builtScale = formatBound(upperValue, units, scale, upperBuilder);

        StringBuilder lowerBuilder = new StringBuilder();
        formatBound(lowerValue, units, builtScale, lowerBuilder);

        FormattedRange formatted = new FormattedRange(upperBuilder, lowerBuilder, builtScale);
        // Two different values that round to the same text at a coarse scale are retried one scale
        // smaller. This repeats until the texts differ or nextSmallerScale returns null.
        if (formatted.lowerText.equals(formatted.upperText) && lowerValue != upperValue) {
            // The scale was too large to represent this value (exactly).
            // Try again with the next smaller scale.
            ScaleOption smaller = formatted.scale.nextSmallerScale();
            if (smaller != null) {
                return formatRange(upperValue, lowerValue, units, smaller);
            }
        }
        return formatted;
    }

    protected ScaleOption formatBound(long value, StatisticsUnit units, ScaleOption scale, StringBuilder builder) {
        // An open bound appends nothing and keeps the scale. Its empty text is what
        // computeOperator reads as an open side.
        if (value == Long.MAX_VALUE || value == Long.MIN_VALUE) {
            return scale;
        }
        return ValueFormatter.appendValueScaled(builder, value, units, scale, false, 10);
    }

    protected static class FormattedRange {

        public final String upperText;
        public final String lowerText;
        private final ScaleOption scale;
        /**
         * Worked out once in the constructor from the final texts.
         */
        private final RangeComparisonMode operator;

        public FormattedRange(StringBuilder upperBuilder, StringBuilder lowerBuilder, ScaleOption scale) {
            upperText = upperBuilder.toString();
            lowerText = lowerBuilder.toString();
            this.scale = scale;
            operator = computeOperator();
        }

        private RangeComparisonMode computeOperator() {
            // The equality test comes first, so two empty texts (both sides open) also give
            // EQUALS. An empty upper text alone means the upper bound was Long.MAX_VALUE, so the
            // range reads as "at least lower".
            if (lowerText.equals(upperText)) {
                return RangeComparisonMode.EQUALS;
            }
            if (upperText.isEmpty()) {
                return RangeComparisonMode.GREATER_THAN_OR_EQUAL;
            }
            if (lowerText.isEmpty()) {
                return RangeComparisonMode.LESS_THAN_OR_EQUAL;
            }
            return RangeComparisonMode.BETWEEN;
        }

        public String format() {
            return operator.describeString(lowerText, upperText);
        }
    }
}
