package com.zendeno.frontend.view.diff;

/**
 * A value of the base snapshot and the same value of the compared snapshot. The delta is compared
 * minus base; the percentage is the delta as a fraction of the base (0.125 means 12.5 %), infinite
 * when the base is zero and the value changed.
 */
public class DiffValue {
    private final long baseValue;
    private final long compareValue;

    public DiffValue(long baseValue, long compareValue) {
        this.baseValue = baseValue;
        this.compareValue = compareValue;
    }

    public long getBaseValue() {
        return baseValue;
    }

    public long getCompareValue() {
        return compareValue;
    }

    public long getDelta() {
        return compareValue - baseValue;
    }

    public float getPercentage() {
        long delta = getDelta();
        if (baseValue == 0)
            return delta == 0 ? 0f : (delta > 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY);
        return (float) delta / baseValue;
    }
}
