/*
 * Holds the change from a first value to a second, with the change stated as a fraction of the
 * first: 200 then 250 gives a difference of 50 and a percent of 0.25, not 25.
 */
package com.zendeno.frontend.f.b.aggregation;

public class ValueDelta {

    private long difference;
    private long base;
    private float percent;

    public ValueDelta(long v1, long v2) {
        difference = v2 - v1;
        base = v1;

        if (base == 0 && difference == 0) {
            percent = 0f;
        } else if (base == 0) {
            percent = Float.POSITIVE_INFINITY;
        } else {
            percent = 1f * difference / base;
        }
    }

    public long getDifference() {
        return difference;
    }

    public long getBase() {
        return base;
    }

    public float getPercent() {
        return percent;
    }

}
