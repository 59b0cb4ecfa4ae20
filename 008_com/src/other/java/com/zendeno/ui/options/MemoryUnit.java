/*
 * Offers memory display units as a selectable option and tags them with UnitScale. Each constant
 * carries a short key and a display label.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum MemoryUnit implements EnumOption<MemoryUnit>, UnitScale {
  AUTOMATIC("1", "Automatic"),
  /**
   * Keys do not follow declaration order: MIXED_UNITS comes second but is keyed "5", so match by
   * key and never by ordinal.
   */
  MIXED_UNITS("5", "Mixed units"),
  MEGABYTES("2", "Megabytes (MB)"),
  KILOBYTES("3", "Kilobytes (kB)"),
  BYTES("4", "bytes");

  private String key;
  private String label;

  MemoryUnit(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public MemoryUnit[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
