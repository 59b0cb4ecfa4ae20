package com.zendeno.frontend.units;

/**
 * The units of the MEMORY metric; each unit is 1024 of the one before it.
 */
public enum MemoryUnit implements UnitScale {
  BYTES("B"), KILOBYTES("kB"), MEGABYTES("MB"), GIGABYTES("GB");

  private final String symbol;

  private MemoryUnit(String symbol) {
    this.symbol = symbol;
  }

  @Override
  public String getSymbol() {
    return symbol;
  }

  @Override
  public double getLevelFactor() {
    return 1024.0;
  }
}
