package com.zendeno.core.util.collections2;

/**
 * Interface for combining two {@code int} values.
 */
public interface IntCombiner {
  /**
   * Combines two values.
   *
   * @param a the first value
   * @param b the second value
   * @return the combined value
   */
  int combine(int a, int b);
}
