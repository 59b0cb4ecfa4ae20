/*
 * Defines three marker shapes as a selectable option. getKey returns the short key, toString the
 * display label, and getAllValues every shape in declaration order.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum MarkerShape implements EnumOption<MarkerShape> {
  NONE("1", "None"),
  RECT("2", "Hollow rectangle"),
  CIRCLE("3", "Filled Circle");

  private String key;
  private String label;

  MarkerShape(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public MarkerShape[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
