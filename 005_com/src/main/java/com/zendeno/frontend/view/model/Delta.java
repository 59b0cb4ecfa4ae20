/*
 * Holds the change from a left to a right value: right minus left, the left value as base, and
 * their ratio.
 */
package com.zendeno.frontend.view.model;

public class Delta {
    private long delta;
    private long base;
    private float ratio;

    public Delta(long leftValue, long rightValue) {
        delta = rightValue - leftValue;
        this.base = leftValue;

        // A zero base gives ratio 0 if nothing changed, and positive infinity otherwise whatever
        // the sign; 200 to 250 gives 50/200 = 0.25.
        if (base == 0 && delta == 0) {
            ratio = 0;
        } else if (base == 0) {
            ratio = Float.POSITIVE_INFINITY;
        } else {
            ratio = 1f * delta / base;
        }
    }

    public long getDelta() {
        return delta;
    }

    public long getBase() {
        return base;
    }

    public float getRatio() {
        return ratio;
    }
}
