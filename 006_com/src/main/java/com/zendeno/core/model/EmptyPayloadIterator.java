/*
 * An iterator that yields nothing: hasNext is always false, next returns null and remove does
 * nothing. CallNode2 shares one instance of it.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.Payload;

import java.util.Iterator;

final class EmptyPayloadIterator implements Iterator {
  @Override
  public boolean hasNext() {
    return false;
  }

  public Payload nextPayload() {
    return null;
  }

  @Override
  public void remove() {
  }

  @Override
  public Object next() {
    return nextPayload();
  }
}
