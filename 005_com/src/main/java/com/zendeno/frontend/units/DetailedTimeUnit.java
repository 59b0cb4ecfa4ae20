/*
 * Duration units from microseconds to days, each with a display label, a major-tick fraction and a
 * level factor.
 */
package com.zendeno.frontend.units;

public enum DetailedTimeUnit implements DurationUnit {
    /**
     * Each levelFactor counts how many of the preceding unit make one of this unit, for example 24
     * hours per day; the first constant uses 1.
     */
    MICROSECONDS("\u00b5s", 1, 1), MILLISECONDS("ms", 1, 1000), SECONDS("s", 1, 1000), MINUTES("min", 0.6, 60), HOURS("h", 0.36, 60), DAYS("d", 8.64, 24);

    private final String label;
    private final double majorTicksFraction;
    private final int levelFactor;

    DetailedTimeUnit(String label, double majorTicksFraction, int levelFactor) {
        this.label = label;
        this.majorTicksFraction = majorTicksFraction;
        this.levelFactor = levelFactor;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public double getMajorTicksFraction() {
        return majorTicksFraction;
    }

    @Override
    public double getLevelFactor() {
        return levelFactor;
    }
}
