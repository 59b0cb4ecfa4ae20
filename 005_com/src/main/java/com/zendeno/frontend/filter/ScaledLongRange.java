/*
 * LongRange whose bounds are in a unit with a factor. toInternal multiplies the bounds by the
 * factor to get raw values. matches divides a raw value by the factor before comparing. describe
 * adds the unit's suffix.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.display.units.Unit2;

public class ScaledLongRange extends LongRange {

    private final Unit2<?> unit;

    public ScaledLongRange(RangeComparisonMode operator, long lower, long upper, Unit2<?> unit) {
        super(operator, lower, upper);
        this.unit = unit;
    }

    public Unit2<?> getUnit() {
        return unit;
    }

    @Override
    protected long toInternal(long value) {
        // With a factor of 1000, a bound of 5 becomes 5000. A large enough product overflows the
        // long.
        return value * unit.getFactor();
    }

    @Override
    public boolean matches(long value) {
        // Integer division truncates toward zero, so with a factor of 1000 the raw value 5999 is
        // compared as 5.
        return super.matches(value / unit.getFactor());
    }

    @Override
    public String describe() {
        return getOperator().describeLong(getLower(), getUpper(), unit.getSuffix());
    }

}
