package com.zendeno.core.util.collections2.lists;

import com.zendeno.core.util.collections2.LongIterator;

/**
 * An iterator over a {@link Collector} that can move in both directions and change the list.
 */
public interface LongListIterator extends LongIterator {
  void add(long e);

  boolean hasPrevious();

  int nextIndex();

  long previous();

  int previousIndex();

  void set(long e);
}
