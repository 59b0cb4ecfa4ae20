/*
 * An ArrayList whose add(T) throws CapacityExceededException once the list holds maxSize elements.
 * A maxSize of zero or below leaves the list unbounded.
 */
package com.zendeno.core.primitives;

import java.util.ArrayList;

public class BoundedArrayList<T> extends ArrayList<T>
{
   private int maxSize;

   public BoundedArrayList(int maxSize)
   {
      this.maxSize = maxSize;
   }   
   
   public boolean add(T e)
   {
      if ((maxSize > 0) && (size() == maxSize))
      {
         throw new CapacityExceededException();
      }
      else
      {
         return super.add(e);
      }
   }

   /**
    * The new limit is checked on the next add, and elements already held are kept.
    */
   public void setMaxSize(int maxSize)
   {
      this.maxSize = maxSize;
   }
   
   public static class CapacityExceededException extends RuntimeException
   {
   }
}
