package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.lists.NodeAnnotation;

import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * Interface for collections with elements of type {@code int}.
 */

public interface IntSequence {

  boolean add(int i);

  boolean addAll(IntSequence intCollection);

  boolean addAll(int[] ints);

  void clear();

  boolean contains(int i);

  boolean containsAll(IntSequence intCollection);

  @Override
  boolean equals(Object obj);

  @Override
  int hashCode();

  boolean isEmpty();

  IntIterator iterator();

  boolean remove(int i);

  boolean retainAll(IntSequence intCollection);

  boolean removeAll(IntSequence intCollection);

  int size();

  int[] toIntArray();

  int[] toIntArray(int[] array);

  void trim();

  /**
   * Gets a {@link IntStream} of this collection. If the collection is a {@link NodeAnnotation}, the
   * {@link Spliterator#ORDERED} flag is set.
   *
   * @return a stream
   */
  default IntStream stream() {
    // Only NodeAnnotation instances report an encounter order, so other collections may be
    // consumed in any order.
    int flags = (this instanceof NodeAnnotation) ? Spliterator.ORDERED : 0;

    // The supplier is called only when a terminal operation starts. The iterator and size()
    // reflect the collection at that moment, not when stream() was called.
    return StreamSupport.intStream(() -> {

      // Adapts IntIterator to the JDK primitive iterator that Spliterators requires.
      class IntCollectionIterator implements PrimitiveIterator.OfInt {
        IntIterator iterator = iterator();

        public boolean hasNext() {
          return iterator.hasNext();
        }

        public int nextInt() {
          return iterator.next();
        }
      }

      // The same flags are given here and to intStream so that both report the same
      // characteristics. SIZED relies on size() matching the number of elements the iterator
      // returns.
      return Spliterators.spliterator(new IntCollectionIterator(), size(), flags);
    }, flags | Spliterator.SIZED | Spliterator.SUBSIZED, false);
  }

  /**
   * A variant of {@link java.util.function.IntConsumer} that may throw an exception.
   *
   * @param <E> the exception type
   */
  interface IntCollectionConsumer<E extends Exception> {
    void accept(int value) throws E;
  }

  /**
   * Applies the entire collection to an {@link IntCollectionConsumer}.
   *
   * @param <E> the exception type
   * @param consumer the consumer
   * @throws E the specified exception
   */
  default <E extends Exception> void forEach(IntCollectionConsumer<E> consumer) throws E {
    // The first exception from the consumer ends the iteration and is passed on to the caller.
    IntIterator it = iterator();
    while (it.hasNext()) {
      consumer.accept(it.next());
    }
  }
}
