/*
 * Defines three zoom behaviours as a selectable option. Each behaviour pairs a short key from
 * getKey with the label that toString returns for display.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum ZoomMode implements EnumOption<ZoomMode> {
  NONE("1", "None"),
  TIME_SCALE("2", "In time scale"),
  ENTIRE_VIEW("3", "In entire view");

  private String key;
  private String label;

  ZoomMode(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public ZoomMode[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
