/*
 * DoubleRange whose bounds are entered as percentages, while the tested values are fractions.
 * Values are scaled by 100 before matching, and the description adds " %".
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.RangeComparisonMode;

public class PercentRange extends DoubleRange {

    public PercentRange(RangeComparisonMode operator, double lower, double upper) {
        super(operator, lower, upper);
    }

    @Override
    public boolean matches(double value) {
        // A value of 0.25 is compared as 25 against the percentage bounds.
        return super.matches(value * 100);
    }

    @Override
    public String describe() {
        return getOperator().describeDouble(getLower(), getUpper(), " %");
    }

}
