package com.zendeno.display.units;

/**
 * One choice of a scale (time, size or frequency): automatic, or a fixed unit. The key is what the
 * settings store.
 */
public interface ScaleOption {

    String getKey();

    ScaleKind getScaleKind();

    boolean isAutomatic();

    /** The next smaller fixed unit, or null where there is none. */
    ScaleOption nextSmallerScale();

    /** All choices of this option's scale. */
    Enum[] getValues();
}
