/*
 * Elapsed-time scales from microseconds to minutes. Each levelFactor is the count of the previous
 * unit: 1000, 1000, then 60. The first unit has factor 1 as the base.
 */
package com.zendeno.frontend.units;

public enum ElapsedUnit implements UnitScale {
  MICROSECONDS("\u00b5s", 1, 1),
  MILLISECONDS("ms", 1, 1000),
  SECONDS("s", 1, 1000),
  MINUTES("min", 0.6, 60);
  
  private final String symbol;
  private final double majorTicksFraction;
  private final int levelFactor;
  
  ElapsedUnit(String symbol, double majorTicksFraction, int levelFactor) {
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
