/*
 * Provides the two graph drawing styles as a selectable option. Each style pairs a short key from
 * getKey with the label that toString returns.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum GraphStyle implements EnumOption<GraphStyle> {
  AREA("1", "Area Graph"),
  LINE("2", "Line Graph");

  private String key;
  private String label;

  GraphStyle(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public GraphStyle[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
