package com.zendeno.core.util.collections2;

/**
 * Iterator for collections of {@code long}.
 */

public interface LongIterator {
  /**
   * Checks whether this iterator has another element to return.
   *
   * @return {@code true} if next() will successfully return another element
   *
   * @see #next()
   */
  boolean hasNext();

  /**
   * Returns the next element of this iterator.
   *
   * @return the next element
   *
   * @throws IndexOutOfBoundsException if there is no element left to return
   *
   * @see #hasNext()
   */
  long next();

  /**
   * Removes the element last returned by this iterator.
   *
   * @throws UnsupportedOperationException if the underlying collection does not support removing elements
   */
  void remove();
}
