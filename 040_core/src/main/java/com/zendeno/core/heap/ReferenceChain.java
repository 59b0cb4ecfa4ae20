package com.zendeno.core.heap;

import java.util.List;

/**
 * The references leading to one object, in the order they were given.
 */
public class ReferenceChain<T> {
  private final Long objectId;
  private final List<T> refs;

  public ReferenceChain(Long objectId, List<T> refs) {
    this.objectId = objectId;
    this.refs = refs;
  }

  public Long getObjectId() {
    return objectId;
  }

  public List<T> getRefs() {
    return refs;
  }
}
