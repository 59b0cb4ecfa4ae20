/*
 * Lists three time units, each with a label, a key and an integer factor that counts microseconds
 * per unit.
 */
package com.zendeno.display.units;

import com.welneria.framework.listener.NamedEnum;

public enum TimeUnit2 implements NamedEnum {
    MICROSECONDS("µs", "micros", 1),
    MILLISECONDS("ms", "ms", 1000),
    /**
     * Factors are relative to a microsecond: 1 s = 1,000 ms = 1,000,000 µs, which still fits in an
     * int.
     */
    SECONDS("s", "s", 1000000);

    private final String label;
    private final String key;
    private final int factor;

    TimeUnit2(String label, String key, int factor) {
        this.label = label;
        this.key = key;
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }

    @Override
    public String getKey() {
        return key;
    }

    public TimeUnit2[] getAllUnits() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getValues() {
        return getAllUnits();
    }
}
