/*
 * Defines three row background choices as a selectable option. getKey gives the short key,
 * toString gives the label shown to users, and getAllValues gives every choice in declaration
 * order.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum BackgroundStyle implements EnumOption<BackgroundStyle> {
  NONE("1", "None"),
  RASTER("2", "Shade every second row"),
  LINES("3", "Lined background");

  private String key;
  private String label;

  BackgroundStyle(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public BackgroundStyle[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
