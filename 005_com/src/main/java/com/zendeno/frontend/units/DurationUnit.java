/*
 * Unit contract that requires only getLabel; the defaults are fraction 1 and factor 1000.
 */
package com.zendeno.frontend.units;

public interface DurationUnit {

    default double getMajorTicksFraction() {
        return 1;
    }

    default double getLevelFactor() {
        return 1000;
    }

    String getLabel();
}
