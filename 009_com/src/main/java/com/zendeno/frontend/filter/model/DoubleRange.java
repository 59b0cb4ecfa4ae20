/*
 * Holds an immutable comparison operator with lower and upper double bounds, and delegates both
 * matching and text rendering to that operator.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.ComparisonOperator;

public class DoubleRange {

    private final ComparisonOperator operator;
    private final double lower;
    private final double upper;

    public DoubleRange(ComparisonOperator operator, double lower, double upper) {
        this.operator = operator;
        this.lower = lower;
        this.upper = upper;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public boolean matches(double value) {
        // Both bounds are passed; the operator decides which of them it uses.
        return operator.matches(value, lower, upper);
    }

    public String describe() {
        // Empty unit suffix; subclasses override describe to add one.
        return operator.format(lower, upper, "");
    }

}
