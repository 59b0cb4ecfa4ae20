package com.zendeno.core.util.collections2;

/**
 * Interface for comparing two values of type {@code long}.
 */
public interface LongComparator {
  /**
   * Compares two values.
   *
   * @param a the first value
   * @param b the second value
   * @return a comparison value as specified by {@link java.util.Comparator#compare(Object, Object)}
   */
  int compare(long a, long b);
}
