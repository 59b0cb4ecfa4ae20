/*
 * Presents a set of HeapIdentity elements as a read-only Set of HeapValue without copying: size
 * and contains delegate to the backing set, and the iterator casts each element to HeapValue as it
 * is handed out.
 */
package com.zendeno.core.connection;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.events.HeapIdentity;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class HeapValueSet extends AbstractSet<HeapValue>
{
  private Set<HeapIdentity> heapValues;

  public HeapValueSet(Set<HeapIdentity> heapValues)
  {
    this.heapValues = heapValues;
  }

  @Override
  public int size()
  {
    return this.heapValues.size();
  }

  @Override
  public boolean contains(Object o)
  {
    return this.heapValues.contains(o);
  }

  @Override
  public Iterator<HeapValue> iterator()
  {
    Iterator delegate = this.heapValues.iterator();
    return new Iterator()
    {
      @Override
      public boolean hasNext()
      {
        return delegate.hasNext();
      }

      public HeapValue nextHeapValue()
      {
        // Throws ClassCastException if a backing element is not a HeapValue.
        return (HeapValue)delegate.next();
      }

      @Override
      public void remove()
      {
        // Removal is refused, so the backing set cannot be changed through this view's iterator.
        throw new UnsupportedOperationException();
      }

      @Override
      public Object next()
      {
        return nextHeapValue();
      }
    };
  }
}
