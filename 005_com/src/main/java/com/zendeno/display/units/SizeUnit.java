/*
 * Pairs each size unit with its multiplier in bytes and, where one exists, the SizeScale that
 * displays it; TERABYTES and GIGABYTES have no scale and give their label directly.
 */
package com.zendeno.display.units;

import java.util.List;

public enum SizeUnit implements Unit2 {
    TERABYTES(TRILLION, null, "TB"),
    GIGABYTES(BILLION,  null, "GB"),
    MEGABYTES(MILLION, SizeScale.MEGABYTES),
    KILOBYTES(THOUSAND, SizeScale.KILOBYTES),
    BYTES(1, SizeScale.BYTES);

    public static final List<SizeUnit> ALL = List.of(values());

    private final long factor;
    private final String suffix;
    private final SizeScale scale;
    private final String label;

    /**
     * Takes the label from the scale's toString, so scale must not be null here.
     */
    SizeUnit(long factor, SizeScale scale) {
        this(factor, scale, scale.toString());
    }

    SizeUnit(long factor, SizeScale scale, String label) {
        this.factor = factor;
        this.scale = scale;
        this.label = label;
        // The suffix is the label after one space; for example, MEGABYTES gets label "MB" and
        // suffix " MB".
        suffix = " " + label;
    }

    @Override
    public long getFactor() {
        return factor;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    public SizeScale getSizeScale() {
        return scale;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public ScaleOption getScale() {
        return getSizeScale();
    }
}
