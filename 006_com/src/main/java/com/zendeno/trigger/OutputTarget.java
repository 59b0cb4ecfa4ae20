/*
 * Destinations for printed trigger messages, each with a display text from toString and a short
 * key from getShortName.
 */
package com.zendeno.trigger;

import com.welneria.framework.platform.Labeled;

public enum OutputTarget implements Labeled {
   STDOUT("Print to stdout", "stdout"),
   STDERR("Print to stderr", "stderr"),
   FILE("Print to file", "file");

   private String description;
   private String key;


   OutputTarget(String description, String key) {
      this.description = description;
      this.key = key;
   }


   @Override
   public String toString() {
      return description;
   }


   @Override
   public String getShortName() {
      return key;
   }


   /**
    * Returns a fresh array of all three constants, which getOptions exposes through Labeled.
    */
   public OutputTarget[] allValues() {
      return values();
   }


   @Override
   public Enum[] getOptions() {
      return allValues();
   }

}
