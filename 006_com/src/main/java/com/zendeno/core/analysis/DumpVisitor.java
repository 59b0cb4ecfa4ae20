package com.zendeno.core.analysis;

import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

/**
 * Visits the items of a heap dump as they are traversed: each item is announced with visitStart,
 * then each of its references with visitReference.
 */
public interface DumpVisitor {

  /**
   * Whether items of this type are visited at all.
   */
  boolean accepts(HeapObjectType type);

  /**
   * Called before the references of an item; the count is the number of references to come, or a
   * negative marker when it is not known.
   */
  void visitStart(HeapItem item, int count) throws IOException;

  /**
   * Called for one reference of an item; value is the referenced object id, 0 for null.
   */
  void visitReference(HeapItem item, long value, boolean isField, int index) throws IOException;
}
