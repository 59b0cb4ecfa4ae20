/*
 * Adapts the class iterator of a composite class source to a read-only iterator of names; each
 * next call yields the class name of the following class entry.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.classbrowser.ClassEntry;

import java.util.Iterator;

class ClassPathPackageIterator implements Iterator {

  Iterator iterator;

  final ClassPathPackageSource owner;

  ClassPathPackageIterator(ClassPathPackageSource owner) {
    this.owner = owner;
    iterator = owner.classPath.iterateClasses();
  }
  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }
  public String nextPackageName() {
    ClassEntry e = (ClassEntry) iterator.next();
    return e.getClassName();
  }
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  @Override
  public Object next() {
    // Delegates so both access paths share one cursor.
    return nextPackageName();
  }
}
