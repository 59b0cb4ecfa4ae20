/*
 * Offers time display units as a selectable option and tags them with UnitScale. Each constant
 * carries a short key and a display label.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum DurationUnit implements EnumOption<DurationUnit>, UnitScale {
  AUTOMATIC("1", "Automatic"),
  /**
   * Keys are not positions: MIXED_UNITS is declared second but keyed "5", so match constants by
   * key and never by ordinal.
   */
  MIXED_UNITS("5", "Mixed units"),
  SECONDS("2", "Seconds (s)"),
  MILLISECONDS("3", "Milliseconds (ms)"),
  MICROSECONDS("4", "Microseconds (\u00b5s)");

  private String key;
  private String label;

  DurationUnit(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public DurationUnit[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
