/*
 * Filters items by a long value taken from each item through toLong, keeping it only when it lies
 * within inclusive lower and upper bounds, and renders those bounds as text for display. A
 * LongRange supplies the bounds through getMinValue and getMaxValue, with Long.MIN_VALUE and
 * Long.MAX_VALUE standing for an open end. A ScaledLongFilter also supplies the display scale.
 * getDescription shifts the bounds by getOffset and formats each one with DurationFormatter
 * through buildDescription. RangeDescription then picks the comparison operator from which texts
 * came out empty or equal.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.ComparisonOperator;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public abstract class AbstractRangeFilter<T> extends AbstractFilter<T> {

    private final long lowerBound;
    private final long upperBound;
    /**
     * Null unless the range given was a ScaledLongFilter; getDescription then falls back to
     * getDefaultScale.
     */
    private ScaleRules scale;

    public AbstractRangeFilter(LongRange range, Runnable runnable) {
        // A null range yields bounds 0 and 0, so only a value of exactly 0 matches.
        this(range == null ? 0L : range.getMinValue(), range == null ? 0L : range.getMaxValue(), runnable);
        this.scale = scaleOf(range);
    }

    private ScaleRules scaleOf(LongRange range) {
        if (range instanceof ScaledLongFilter scaledRange) {
            return scaledRange.getScale().getScaleRules();
        }
        return null;
    }

    public AbstractRangeFilter(long lower, long higher, Runnable runnable) {
        super(runnable);
        this.lowerBound = lower;
        this.upperBound = higher;
    }

    protected abstract long toLong(T t);

    protected abstract ScaleRules getDefaultScale();

    protected abstract StatisticsUnit getFormat();

    @Override
    public boolean matches(T t) {
        long value = toLong(t);
        return matchesLong(value);
    }

    protected boolean matchesLong(long value) {
        // Both ends are inclusive, and the two sentinel values never match even when inside the
        // bounds; for a GREATER_THAN_OR_EQUAL range from 5 the upper bound is Long.MAX_VALUE, so 5
        // up to Long.MAX_VALUE - 1 match.
        return value >= lowerBound && value <= upperBound && value != Long.MIN_VALUE && value != Long.MAX_VALUE;
    }

    public long getLower() {
        return lowerBound;
    }

    public long getUpper() {
        return upperBound;
    }

    @Override
    public String getDescription() {
        long offset = getOffset();
        // Open ends keep their sentinel so formatBound can still recognise and skip them.
        long factoredUpperBound = upperBound == Long.MAX_VALUE ? Long.MAX_VALUE : upperBound - offset;
        long factoredLowerBound = lowerBound == Long.MIN_VALUE ? Long.MIN_VALUE : lowerBound - offset;
        return buildDescription(factoredUpperBound, factoredLowerBound, getFormat(), scale != null ? scale : getDefaultScale()).toText();
    }

    protected long getOffset() {
        return 0L;
    }

    protected RangeDescription buildDescription(long upperBound, long lowerBound, StatisticsUnit kind, ScaleRules scale) {
        StringBuilder builderLower = new StringBuilder();
        // The value formatted here is the upper bound, and it lands in the first builder; the
        // scale returned by formatting it is reused for the lower bound, so both bounds share one
        // scale.
        ScaleRules nextSmallerScale = formatBound(upperBound, kind, scale, builderLower);
        StringBuilder builderUpper = new StringBuilder();
        formatBound(lowerBound, kind, nextSmallerScale, builderUpper);
        RangeDescription description = new RangeDescription(builderLower, builderUpper, nextSmallerScale);
        // both bounds render identically at this scale, so retry with a finer one
        if (description.lowerText.equals(description.upperText) && lowerBound != upperBound) {
            // Recursion stops when the scale has no finer step; two open ends both format as empty
            // and keep retrying until then, ending as EQUALS.
            nextSmallerScale = description.scale.nextSmallerScale();
            if (nextSmallerScale != null) {
                return buildDescription(upperBound, lowerBound, kind, nextSmallerScale);
            }
        }
        return description;
    }

    protected ScaleRules formatBound(long upperBound, StatisticsUnit value, ScaleRules scale, StringBuilder unitBuilder) {
        // Open ends produce no text and leave the scale unchanged; RangeDescription reads the
        // empty text as a missing bound.
        if (upperBound == Long.MAX_VALUE || upperBound == Long.MIN_VALUE) {
            return scale;
        }
        return DurationFormatter.format(unitBuilder, upperBound, value, scale, false, 10);
    }

    protected static class RangeDescription {

        public final String lowerText;
        public final String upperText;
        private final ScaleRules scale;
        private final ComparisonOperator operator;

        public RangeDescription(StringBuilder lowerText, StringBuilder upperText, ScaleRules scale) {
            this.lowerText = lowerText.toString();
            this.upperText = upperText.toString();
            this.scale = scale;
            this.operator = inferOperator();
        }

        /**
         * lowerText holds the formatted upper bound, so an empty lowerText means no upper limit
         * and gives GREATER_THAN_OR_EQUAL, while an empty upperText means no lower limit and gives
         * LESS_THAN_OR_EQUAL.
         */
        private ComparisonOperator inferOperator() {
            if (lowerText.equals(upperText)) {
                return ComparisonOperator.EQUALS;
            }
            if (lowerText.isEmpty()) {
                return ComparisonOperator.GREATER_THAN_OR_EQUAL;
            }
            if (upperText.isEmpty()) {
                return ComparisonOperator.LESS_THAN_OR_EQUAL;
            }
            return ComparisonOperator.BETWEEN;
        }

        public String toText() {
            // Passes the lower bound's text first and the upper bound's text second.
            return this.operator.format(upperText, lowerText);
        }

    }

}
