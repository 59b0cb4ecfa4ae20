/*
 * Holds a comparison operator with lower and upper long bounds. It matches values through that
 * operator and turns the pair into closed min and max bounds for range filtering.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.ComparisonOperator;

public class LongRange {

    private final ComparisonOperator operator;
    private final long lower;
    private final long upper;

    public LongRange(ComparisonOperator operator, long lower, long upper) {
        this.operator = operator;
        this.lower = lower;
        this.upper = upper;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public long getLower() {
        return lower;
    }

    public long getMinValue() {
        // Open ends become Long.MIN_VALUE or Long.MAX_VALUE; the switch has no default, so each
        // operator case needs its own branch.
        return switch (operator) {
            case LESS_THAN_OR_EQUAL -> Long.MIN_VALUE;

            case GREATER_THAN_OR_EQUAL,
                 EQUALS,
                 BETWEEN -> scale(lower);
        };
    }

    /**
     * Identity here; subclasses convert bounds into the unit of the values being filtered. Only
     * getMinValue and getMaxValue apply it, not matches.
     */
    protected long scale(long value) {
        return value;
    }

    public long getUpper() {
        return upper;
    }

    public long getMaxValue() {
        // EQUALS uses the lower bound for both ends, so EQUALS 7 gives min 7 and max 7;
        // LESS_THAN_OR_EQUAL 10 gives min Long.MIN_VALUE and max 10.
        return switch (operator) {
            case GREATER_THAN_OR_EQUAL -> Long.MAX_VALUE;

            case EQUALS -> scale(lower);

            case LESS_THAN_OR_EQUAL,
                 BETWEEN -> scale(upper);
        };
    }

    public boolean matches(long value) {
        return operator.matches(value, lower, upper);
    }

    public String describe() {
        return operator.format(lower, upper, "");
    }

}
