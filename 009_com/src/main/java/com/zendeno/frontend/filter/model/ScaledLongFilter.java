package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.ComparisonOperator;
import com.zendeno.display.units.Unit2;

/**
 * Long range whose bounds are entered in a unit with a factor, converted to raw values for min and
 * max and back for matching.
 */
public class ScaledLongFilter extends LongRange {

    private final Unit2<?> scale;

    public ScaledLongFilter(ComparisonOperator operator, long lower, long upper, Unit2<?> scale) {
        super(operator, lower, upper);
        this.scale = scale;
    }

    public Unit2<?> getScale() {
        return scale;
    }

    @Override
    protected long scale(long value) {
        // Converts a bound to raw values: with factor 1000, a lower bound of 5 gives a minimum of
        // 5000.
        return value * scale.getFactor();
    }

    @Override
    public boolean matches(long value) {
        // Integer division truncates, so with factor 1000 a raw 5999 is compared as 5 and passes
        // EQUALS 5, while 4999 becomes 4.
        return super.matches(value / scale.getFactor());
    }

    @Override
    public String describe() {
        // Shows the bounds as entered, followed by the unit's suffix.
        return getOperator().format(getLower(), getUpper(), scale.getSuffix());
    }

}
