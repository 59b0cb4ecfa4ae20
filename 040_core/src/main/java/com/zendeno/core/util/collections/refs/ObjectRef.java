package com.zendeno.core.util.collections.refs;

import com.zendeno.core.util.collections2.IntIterator;

/**
 * The ids of the items that depend on one item, such as the classes a method depends on.
 */
public interface ObjectRef {

  void addDependent(long id);

  /**
   * The dependent ids in the order they were added, each once.
   */
  IntIterator dependents();

  /**
   * The dependent ids as text, for example "[3, 17]".
   */
  String describeDependents();
}
