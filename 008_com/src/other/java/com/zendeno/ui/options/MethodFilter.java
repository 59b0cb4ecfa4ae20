/*
 * Provides the two method filter choices, displayed only or all, as a selectable option. Each
 * choice pairs a key from getKey with a label from toString.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum MethodFilter implements EnumOption<MethodFilter> {
  DISPLAYED("1", "Displayed methods only"),
  ALL("2", "All methods");

  private String key;
  private String label;

  MethodFilter(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public MethodFilter[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
