/*
 * A display unit: a symbol, plus a tick fraction defaulting to 1.0 and a level factor defaulting
 * to 1000.
 */
package com.zendeno.frontend.units;

public interface UnitScale {
  default double getMajorTicksFraction() {
    return 1.0;
  };
  
  default double getLevelFactor() {
    return 1000.0;
  }
  
  String getSymbol();
}
