package com.zendeno.core.util.collections2.support;

/**
 * Failures shared by the primitive collections.
 */
public final class CollectionChecks {
  private CollectionChecks() {}

  /**
   * Always throws: the collection does not support the named operation.
   */
  public static void unsupported(String operation) {
    throw new UnsupportedOperationException(operation);
  }

  /**
   * Always throws: the named argument was null.
   */
  public static void checkNotNull(String argument) {
    throw new NullPointerException(argument + " must not be null");
  }
}
