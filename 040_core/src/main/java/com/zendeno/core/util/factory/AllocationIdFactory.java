package com.zendeno.core.util.factory;

import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.core.util.collections.refs.ObjectRef;
import com.zendeno.core.util.collections.refs.ObjectRefImpl;

/**
 * Creates the id collections that are filled from the agent's messages; the size handed in is the
 * expected number of elements.
 */
public final class AllocationIdFactory {

  private AllocationIdFactory() {
  }

  public static ObjectRef createRef(long expectedSize) {
    return new ObjectRefImpl(capacity(expectedSize));
  }

  /**
   * The lookup grows as entries are put, so the expected size is only a hint it does not need.
   */
  public static <V> ClassLookup<V> createLookup(long expectedSize) {
    return new ClassMap<V>();
  }

  /**
   * Sizes beyond what an array can hold are clamped; the collections grow as needed anyway.
   */
  private static int capacity(long expectedSize) {
    return (int) Math.max(0, Math.min(expectedSize, 1 << 20));
  }
}
