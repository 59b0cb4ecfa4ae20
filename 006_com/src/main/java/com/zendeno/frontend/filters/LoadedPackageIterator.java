/*
 * Walks the loaded class records of a source, yielding each record's qualified name, or null for
 * records whose class name starts with an opening bracket, as array class names do, so next can
 * return null.
 */
package com.zendeno.frontend.filters;

import com.zendeno.core.model.HeapClassData;

import java.util.Iterator;

class LoadedPackageIterator implements Iterator {

  Iterator iterator;

  final LoadedPackageSource owner;

  LoadedPackageIterator(LoadedPackageSource owner) {
    this.owner = owner;
    // Iterates the collection held by the source, so its elements must be HeapClassData.
    iterator = owner.packages.iterator();
  }
  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }
  public String nextPackageName() {
    HeapClassData data = (HeapClassData) iterator.next();
    String name = data.getClassName();
    if (name.startsWith("[")) return null;
    return data.getQualifiedName();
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
