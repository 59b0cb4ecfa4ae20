package com.zendeno.core.util.factory;

import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.primitives.PrimitiveLongSet;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.core.util.collections.refs.ObjectRef;
import com.zendeno.core.util.collections.refs.ObjectRefImpl;
import com.zendeno.core.util.primitive.sets.LongHashSet;

/**
 * Creates the id collections that are filled from the agent's messages or a heap analysis;
 * createRef and createLookup take the expected number of elements, the id sets the id size.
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
   * A set of object ids: an id size of 8 keeps full longs, any other id size keeps the ids as
   * ints.
   */
  public static LongSet create(int idSize) {
    return LongSetFactory.createSetImpl(idSize);
  }

  /**
   * A set of object ids that starts with room for initialCapacity ids and never holds more than
   * maxSize of them.
   */
  public static LongSet newBoundedSet(int idSize, int initialCapacity, int maxSize) {
    return idSize == 8 ? new LongHashSet(initialCapacity) : new PrimitiveLongSet(initialCapacity, maxSize);
  }

  /**
   * Sizes beyond what an array can hold are clamped; the collections grow as needed anyway.
   */
  private static int capacity(long expectedSize) {
    return (int) Math.max(0, Math.min(expectedSize, 1 << 20));
  }
}
