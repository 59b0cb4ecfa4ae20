/*
 * Elapsed-time units from microseconds to minutes, with the same labels, fractions and factors as
 * the first four DetailedTimeUnit constants.
 */
package com.zendeno.frontend.units;

public enum TimeScale implements DurationUnit {
    MICROSECONDS("\u00b5s", 1, 1), MILLISECONDS("ms", 1, 1000), SECONDS("s", 1, 1000), MINUTES("min", 0.6, 60);

    private final String label;
    private final double majorTicksFraction;
    /**
     * Stored as an int and widened to double by getLevelFactor to match the interface.
     */
    private final int levelFactor;

    TimeScale(String label, double majorTicksFraction, int levelFactor) {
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
