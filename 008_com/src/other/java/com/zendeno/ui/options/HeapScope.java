/*
 * Offers two heap scopes as a selectable option. Unlike most options here, the keys are words
 * rather than digits, and toString supplies the display label.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum HeapScope implements EnumOption<HeapScope> {
  TOP_LEVEL_OBJECT("topLevel", "Top level object"),
  TOTAL_HEAP("totalHeap", "Total heap");

  private String key;
  private String label;

  HeapScope(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public HeapScope[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
