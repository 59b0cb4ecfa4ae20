/*
 * Steps through the owner's child array from index 0 up to its current childCount, which is read
 * live on each hasNext. next and nextChild both advance the cursor, and remove always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ChildrenIterator implements Iterator {
  private int cursor;

  final CallNode2 owner;

  ChildrenIterator(CallNode2 owner) {
    this.owner = owner;
    cursor = 0;
  }

  @Override
  public boolean hasNext() {
    return cursor != owner.childCount;
  }

  public CallNode2 nextChild() {
    try {
      CallNode2 next = owner.children[cursor++];
      return next;
    } catch (IndexOutOfBoundsException ex) {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object next() {
    return nextChild();
  }
}
