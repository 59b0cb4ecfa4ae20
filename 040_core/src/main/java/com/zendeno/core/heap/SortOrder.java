/*
 * Sort choices whose toString returns a readable label rather than the constant name, so each can
 * be shown directly.
 */
package com.zendeno.core.heap;

public enum SortOrder {
   UNSORTED("Unsorted"),
   SHALLOW_SIZE("Sorted by shallow size"),
   RETAINED_SIZE("Sorted by retained size"),
   ALLOCATION_TIME("Sorted by allocation time");

   private String label;

   private SortOrder(String label) {
      this.label = label;
   }

   public String toString() {
      return this.label;
   }
}
