/*
 * Pairs an int id with an included flag; SettingsRequest reads the package-private fields directly
 * when writing its filter list.
 */
package com.zendeno.core.comm.command;

public class FilterEntry {
   int id;
   boolean included;

   public FilterEntry(int id,boolean included) {
      this.id = id;
      this.included = included;
   }

   public int getId() {
      return id;
   }

   public boolean isIncluded() {
      return included;
   }
}
