/*
 * Adapts a plain Iterator over Long objects to LongIterator by unboxing each element in next;
 * remove is forwarded to the wrapped iterator.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.util.collections2.LongIterator;

import java.util.Iterator;

public class BoxedLongIterator implements LongIterator
{
   private Iterator iterator;
   
   public BoxedLongIterator(Iterator it)
   {
      this.iterator = it;
   }
   
   /**
    * Leaves the iterator null, so reset must be called before hasNext, next or remove.
    */
   public BoxedLongIterator()
   {
   }
   
   /**
    * Returns this so one instance can be pointed at a new iterator and reused.
    */
   public BoxedLongIterator reset(Iterator it)
   {
      this.iterator = it;
      return this;
   }

   public boolean hasNext()
   {
      return iterator.hasNext();
   }

   public long next()
   {
      return ((Long) iterator.next()).longValue();
   }

   public void remove()
   {
      iterator.remove();
   }
}
