package com.zendeno.core.util.collections2.support;

/**
 * Text of the elements in a primitive collection's toString.
 */
public final class ValueFormatter {
  private ValueFormatter() {}

  public static String format(int value) {
    return String.valueOf(value);
  }

  public static String format(long value) {
    return String.valueOf(value);
  }
}
