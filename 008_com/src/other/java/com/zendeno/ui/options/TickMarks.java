/*
 * Defines three tick mark placements as a selectable option. getKey gives the short key, toString
 * the display label, and getAllValues all placements in declaration order.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum TickMarks implements EnumOption<TickMarks> {
  NONE("1", "None"),
  MAJOR("2", "At major ticks"),
  MAJOR_AND_MINOR("3", "At major and minor ticks");

  private String key;
  private String label;

  TickMarks(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public TickMarks[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
