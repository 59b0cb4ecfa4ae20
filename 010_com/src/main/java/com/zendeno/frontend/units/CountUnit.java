/*
 * Count scales whose symbols are suffixes; they keep the UnitScale defaults of 1.0 and 1000.
 */
package com.zendeno.frontend.units;

public enum CountUnit implements UnitScale {
  UNIT(""), KILO("K"), MEGA("M"), GIGA("G");
  
  private final String symbol;
  
  private CountUnit(String symbol) {
    this.symbol = symbol;
  }

  @Override
  public String getSymbol() {
    return symbol;
  }
}
