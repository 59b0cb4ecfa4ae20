/*
 * Describes a display unit by its multiplying factor, the suffix appended to a number and its
 * optional scale.
 */
package com.zendeno.display.units;

public interface Unit2 <S extends ScaleOption> {
    public static final long THOUSAND = 1_000;
    public static final long MILLION = THOUSAND * THOUSAND;
    public static final long BILLION = MILLION * THOUSAND;
    public static final long TRILLION = BILLION * THOUSAND;

    long getFactor();

    String getSuffix();

    S getScale();
}
