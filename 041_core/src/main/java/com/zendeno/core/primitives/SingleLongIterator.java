/*
 * A LongIterator that yields a single value once. reset lets the same instance be reused for
 * another value.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.util.collections2.LongIterator;

public class SingleLongIterator implements LongIterator 
{
   private long value;
   private boolean consumed;
   
   public SingleLongIterator(long i)
   {
      this.value = i;
   }
   
   /**
    * Leaves value at 0 and consumed false, so without reset the iterator yields 0 once.
    */
   public SingleLongIterator()
   {
   }

   public SingleLongIterator reset(long newValue)
   {
      this.value = newValue;
      consumed = false;
      return this;
   }
   
   public boolean hasNext()
   {
      return !consumed;
   }

   public long next()
   {
      this.consumed = true;
      return value;
   }

   public void remove()
   {
      throw new UnsupportedOperationException();
   }
}
