/*
 * A HashSet whose add throws CapacityExceededException when a positive maxSize has been reached.
 */
package com.zendeno.core.primitives;

import java.util.HashSet;

public class BoundedHashSet<T> extends HashSet<T>
{
   private int maxSize;

   public BoundedHashSet(int maxSize)
   {
      this.maxSize = maxSize;
   }   
   
   public boolean add(T e)
   {
      // An element that is already present never grows the set, so it passes even when the set is
      // full, and super.add returns false.
      if ((maxSize > 0) && (size() == maxSize) && !contains(e))
      {
         throw new CapacityExceededException();
      }
      else
      {
         return super.add(e);
      }
   }
   
   public static class CapacityExceededException extends RuntimeException
   {
   }
}
