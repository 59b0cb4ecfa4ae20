package com.zendeno.frontend.d.b.grid;

/**
 * Specification for the direction in which to sort.
 *
 */
public enum SortDirection
{
   /**
    * Perform an ascending sort with smaller values at the top.
    */
   ASCENDING,
   /**
    * Perform a descending sort with larger values at the top.
    */
   DESCENDING
}
