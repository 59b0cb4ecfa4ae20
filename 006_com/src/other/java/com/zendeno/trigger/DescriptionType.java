/*
 * Chooses how a trigger's display text is produced: Trigger.getDisplayName returns the manual text
 * for MANUAL and a computed, cached description for AUTOMATIC. Each constant has a display label
 * and a short key for the Labeled interface.
 */
package com.zendeno.trigger;

import com.welneria.framework.platform.Labeled;

public enum DescriptionType implements Labeled {
   AUTOMATIC("Automatic description", "automatic"),
   MANUAL("Manual description", "manual");

   private String description;
   private String key;


   DescriptionType(String description, String key) {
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


   public DescriptionType[] allValues() {
      return values();
   }


   @Override
   public Enum[] getOptions() {
      return allValues();
   }

}
