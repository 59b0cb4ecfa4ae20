/*
 * Offers two ordering modes, by absolute values or normal, as a selectable option. Each mode pairs
 * a key from getKey with a label from toString.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum OrderMode implements EnumOption<OrderMode> {
  ABSOLUTE("1", "Order by absolute values"),
  NORMAL("2", "Normal ordering");

  private String key;
  private String label;

  OrderMode(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public OrderMode[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
