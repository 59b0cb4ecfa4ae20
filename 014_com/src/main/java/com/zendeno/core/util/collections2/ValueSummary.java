package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.lists.Collector;

import java.util.Collection;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

/**
 * Interface for collections with elements of type {@code long}.
 */

public interface ValueSummary {

  boolean add(long e);

  boolean addAll(ValueSummary list);

  boolean addAll(long[] list);

  boolean addAll(Collection<? extends Long> list);

  void clear();

  boolean contains(long e);

  boolean containsAll(ValueSummary list);

  @Override
  boolean equals(Object o);

  @Override
  int hashCode();

  boolean isEmpty();

  LongIterator iterator();

  boolean remove(long e);

  boolean retainAll(ValueSummary list);

  boolean removeAll(ValueSummary list);

  int size();

  long[] toLongArray();

  long[] toLongArray(long[] a);

  void trim();

  /**
   * Gets a {@link LongStream} of this collection. If the collection is a
   * {@link Collector}, the {@link Spliterator#ORDERED} flag is set.
   *
   * @return a stream
   */
  default LongStream stream() {
    // Only Collector instances report an encounter order, so other collections may be consumed in
    // any order.
    int flags = (this instanceof Collector) ? Spliterator.ORDERED : 0;

    // The supplier is called only when a terminal operation starts. The iterator and size()
    // reflect the collection at that moment, not when stream() was called.
    return StreamSupport.longStream(() -> {

      // Adapts LongIterator to the JDK primitive iterator that Spliterators requires.
      class LongCollectionIterator implements PrimitiveIterator.OfLong {
        LongIterator iterator = iterator();

        public boolean hasNext() {
          return iterator.hasNext();
        }

        public long nextLong() {
          return iterator.next();
        }
      }

      // The same flags are given here and to longStream so that both report the same
      // characteristics. SIZED relies on size() matching the number of elements the iterator
      // returns.
      return Spliterators.spliterator(new LongCollectionIterator(), size(), flags);
    }, flags | Spliterator.SIZED | Spliterator.SUBSIZED, false);
  }

  /**
   * A variant of {@link java.util.function.LongConsumer} that may throw an exception.
   *
   * @param <E> the exception type
   */
  interface LongCollectionConsumer<E extends Exception> {
    void accept(long value) throws E;
  }

  /**
   * Applies the entire collection to an {@link LongCollectionConsumer}.
   *
   * @param <E> the exception type
   * @param consumer the consumer
   * @throws E the specified exception
   */
  default <E extends Exception> void forEach(LongCollectionConsumer<E> consumer) throws E {
    // The first exception from the consumer ends the iteration and is passed on to the caller.
    LongIterator it = iterator();
    while (it.hasNext()) {
      consumer.accept(it.next());
    }
  }
}
