package com.zendeno.core.util.collections2.lists;

import com.zendeno.core.util.collections2.IntSequence;

/**
 * An int collection that keeps its elements in order and gives access by position.
 */
public interface NodeAnnotation extends IntSequence {
  int get(int index);

  /**
   * Removes the element at the given position and returns it.
   */
  int removeAt(int index);
}
