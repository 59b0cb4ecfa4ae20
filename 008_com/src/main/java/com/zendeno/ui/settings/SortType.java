/*
 * Lists the two difference display choices that the call-tree and comparison settings store. Each
 * choice pairs a short key from getKey with a label that toString returns for display.
 */
package com.zendeno.ui.settings;

import com.welneria.framework.platform.Labeled;

public enum SortType implements Labeled {
  VALUES("1", "Sort by values"),
  PERCENTAGES("2", "Sort by percentages");

  private String key;
  private String label;

  SortType(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public SortType[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
