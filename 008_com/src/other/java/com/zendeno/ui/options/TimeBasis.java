/*
 * Offers two time bases, inherent and cumulated, as a selectable option. The CUMULATED constant is
 * labelled "Total time", and getKey returns its short key.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum TimeBasis implements EnumOption<TimeBasis> {
  INHERENT("1", "Inherent time"),
  CUMULATED("2", "Total time");

  private String key;
  private String label;

  TimeBasis(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public TimeBasis[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
