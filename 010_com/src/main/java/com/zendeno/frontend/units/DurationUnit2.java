/*
 * Time scales from microseconds to days. Each levelFactor is how many of the previous unit make
 * this one: 1000 µs per ms, 1000 ms per second, 60 seconds per minute, 60 minutes per hour, 24
 * hours per day.
 */
package com.zendeno.frontend.units;

public enum DurationUnit2 implements UnitScale {
  MICROSECONDS("\u00b5s", 1, 1),
  MILLISECONDS("ms", 1, 1000),
  SECONDS("s", 1, 1000),
  MINUTES("min", 0.6, 60),
  HOURS("h", 0.36, 60),
  DAYS("d", 8.64, 24);
  
  private final String symbol;
  private final double majorTicksFraction;
  /**
   * Stored as an int but returned as a double by getLevelFactor.
   */
  private final int levelFactor;
  
  private DurationUnit2(String symbol, double majorTicksFraction, int levelFactor) {
    this.symbol = symbol;
    this.majorTicksFraction = majorTicksFraction;
    this.levelFactor = levelFactor;
  }

  @Override
  public String getSymbol() {
    return symbol;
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
