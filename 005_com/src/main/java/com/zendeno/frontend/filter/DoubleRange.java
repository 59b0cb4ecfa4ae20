/*
 * Double bounds paired with a RangeComparisonMode. Matching and description are left to the
 * operator, which decides which of the two bounds it uses.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.RangeComparisonMode;

public class DoubleRange {

    private final RangeComparisonMode operator;
    private final double lower;
    private final double upper;

    public DoubleRange(RangeComparisonMode operator, double lower, double upper) {
        super();
        this.operator = operator;
        this.lower = lower;
        this.upper = upper;
    }

    public RangeComparisonMode getOperator() {
        return operator;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public boolean matches(double value) {
        // Bounds are passed unchanged, and the operator decides whether each is inclusive.
        return operator.matchesDouble(value, lower, upper);
    }

    public String describe() {
        // The empty suffix means the plain range shows no unit.
        return operator.describeDouble(lower, upper, "");
    }
}
