/*
 * Long bounds paired with a RangeComparisonMode. minValue and maxValue turn the operator into
 * inclusive internal bounds for AbstractLongRangeFilter, passing each used bound through
 * toInternal. matches and describe pass the raw bounds to the operator instead.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.RangeComparisonMode;

public class LongRange {

    private final RangeComparisonMode operator;
    private final long lower;
    private final long upper;

    public LongRange(RangeComparisonMode operator, long lower, long upper) {
        super();
        this.operator = operator;
        this.lower = lower;
        this.upper = upper;
    }

    public RangeComparisonMode getOperator() {
        return operator;
    }

    public long getLower() {
        return lower;
    }

    /**
     * LESS_THAN_OR_EQUAL 10 gives Long.MIN_VALUE here, and BETWEEN 5 and 10 gives 5. Operators not
     * listed throw IllegalStateException.
     */
    public long minValue() {
        switch (operator) {
        case LESS_THAN_OR_EQUAL:
            return Long.MIN_VALUE;
        case GREATER_THAN_OR_EQUAL:
        case EQUALS:
        case BETWEEN:
            return toInternal(lower);
        default:
            throw new IllegalStateException(operator.name());
        }
    }

    /**
     * Identity here, and ScaledLongRange multiplies by its unit factor.
     */
    protected long toInternal(long value) {
        return value;
    }

    public long getUpper() {
        return upper;
    }

    /**
     * EQUALS uses lower for both ends, so EQUALS 7 gives the internal range 7 to 7.
     * GREATER_THAN_OR_EQUAL leaves the top open with Long.MAX_VALUE.
     */
    public long maxValue() {
        switch (operator) {
        case LESS_THAN_OR_EQUAL:
        case BETWEEN:
            return toInternal(upper);
        case GREATER_THAN_OR_EQUAL:
            return Long.MAX_VALUE;
        case EQUALS:
            return toInternal(lower);
        default:
            throw new IllegalStateException(operator.name());
        }
    }

    public boolean matches(long value) {
        // Uses the raw bounds without toInternal, so the caller must pass the value in the same
        // units as lower and upper.
        return operator.matchesLong(value, lower, upper);
    }

    public String describe() {
        return operator.describeLong(lower, upper, "");
    }
}
