package com.zendeno.core.util.collections.refs;

import com.zendeno.core.util.collections2.IntIterator;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;

import java.util.NoSuchElementException;

/**
 * Keeps the dependent ids as ints, so ids are truncated to their low 32 bits.
 */
public class ObjectRefImpl implements ObjectRef {

  private final IntLinkedOpenHashSet ids;

  public ObjectRefImpl() {
    ids = new IntLinkedOpenHashSet();
  }

  public ObjectRefImpl(int expectedSize) {
    ids = new IntLinkedOpenHashSet(Math.max(expectedSize, 0));
  }

  public void addDependent(long id) {
    ids.add((int) id);
  }

  public IntIterator dependents() {
    final it.unimi.dsi.fastutil.ints.IntIterator i = ids.iterator();
    return new IntIterator() {
      public boolean hasNext() {
        return i.hasNext();
      }

      public int next() {
        if (!i.hasNext()) {
          throw new NoSuchElementException();
        }
        return i.nextInt();
      }

      public void remove() {
        i.remove();
      }
    };
  }

  public String describeDependents() {
    return ids.toString();
  }
}
