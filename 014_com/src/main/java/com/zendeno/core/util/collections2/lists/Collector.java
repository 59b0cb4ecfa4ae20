package com.zendeno.core.util.collections2.lists;

import com.zendeno.core.util.collections2.ValueSummary;

/**
 * A long collection that keeps its elements in order and gives access by position.
 */
public interface Collector extends ValueSummary {
  long get(int index);

  /**
   * Replaces the element at the given position and returns the previous one.
   */
  long set(int index, long element);
}
