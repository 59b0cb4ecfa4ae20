package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.ComparisonOperator;

/**
 * Double range whose bounds are in percent: matched values are multiplied by 100 first, so a
 * fraction of 0.25 passes a range of at least 20, and the description carries a percent suffix.
 */
public class PercentFilter extends DoubleRange {

    public PercentFilter(ComparisonOperator operator, double lower, double upper) {
        super(operator, lower, upper);
    }

    @Override
    public boolean matches(double value) {
        return super.matches(value * 100.0);
    }

    @Override
    public String describe() {
        return getOperator().format(getLower(), getUpper(), " %");
    }
}
