/*
 * Time units, each with a long name from toString and a one-letter key from getShortName, e.g.
 * MINUTES gives "minutes" and "m". No conversion between units is defined here.
 */
package com.zendeno.trigger;

import com.welneria.framework.platform.Labeled;

public enum TimeUnit2 implements Labeled {
   SECONDS("seconds", "s"),
   MINUTES("minutes", "m"),
   HOURS("hours", "h");

   private String longName;

   private String shortName;


   TimeUnit2(String longName, String shortName) {
      this.longName = longName;
      this.shortName = shortName;
   }


   @Override
   public String getShortName() {
      return shortName;
   }


   public TimeUnit2[] allValues() {
      return values();
   }


   @Override
   public String toString() {
      return longName;
   }


   @Override
   public Enum[] getOptions() {
      return allValues();
   }

}
