/*
 * Enumerates the two memory kinds a comparison can target, pairing a localized label, which
 * toString returns, with a fixed key used for parameters and console input.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.selection.Keyed;
import com.zendeno.frontend.FrontendMessages;

public enum MemoryType implements Keyed {
  HEAP(FrontendMessages.getMessage("memory.type.heap"), "heap"),
  NON_HEAP(FrontendMessages.getMessage("memory.type.non.heap"), "nonheap");

  private String label;
  private String key;

  public static MemoryType fromKey(String key) {
    // A missing key falls back to HEAP, but a key that matches no constant yields null, which
    // callers treat as an input error.
    if (key == null) return HEAP;

    for (MemoryType type : values()) {
      if (type.getKey().equals(key)) {
        return type;
      }
    }
    return null;
  }

  private MemoryType(String label, String key) {
    this.label = label;
    this.key = key;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return label;
  }
}
