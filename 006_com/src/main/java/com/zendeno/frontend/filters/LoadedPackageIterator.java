package com.zendeno.frontend.filters;

import com.zendeno.core.data.ClassData;

import java.util.Iterator;

/**
 * Maps each element to a name; array classes, whose name starts with "[", yield null rather than
 * being skipped.
 */
class LoadedPackageIterator implements Iterator {

  Iterator iterator;

  final LoadedPackageSource owner;

  LoadedPackageIterator(LoadedPackageSource owner) {
    this.owner = owner;
    // Iterates the collection held by the source, so its elements must be ClassData.
    iterator = owner.packages.iterator();
  }
  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }
  public String nextPackageName() {
    ClassData data = (ClassData) iterator.next();
    String name = data.getName();
    // Callers of next must allow null entries.
    if (name.startsWith("[")) return null;
    return data.getFullName();
  }
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  @Override
  public Object next() {
    return nextPackageName();
  }
}
