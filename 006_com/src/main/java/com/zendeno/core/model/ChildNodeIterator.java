/*
 * Iterates a CallNode2's children in array order. It reads childCount on every hasNext, so
 * children added during iteration are still visited; next returns the child as an Object, and
 * remove is unsupported.
 */
package com.zendeno.core.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ChildNodeIterator implements Iterator {
  private int cursor;

  final CallNode2 owner;

  ChildNodeIterator(CallNode2 owner) {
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
