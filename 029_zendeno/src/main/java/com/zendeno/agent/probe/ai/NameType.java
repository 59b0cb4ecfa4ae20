/*
 * Naming modes of the AI probe, each paired with the label that is stored in its configuration.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.EnumNames;

public enum NameType {
   MODEL_NAME("modelName"), SCRIPT("script");

   private final String label;

   /**
    * Matches labels exactly; a null or unknown label returns def, and so does "Script", since its
    * case differs from "script".
    */
   public static NameType fromLabel(String label, NameType def) {
      for (NameType type : NameType.values()) {
         if (type.label.equals(label)) {
            return type;
         }
      }
      return def;
   }

   NameType(String label) {
      this.label = label;
   }

   public String getLabel() {
      return label;
   }

   @Override
   public String toString() {
      return EnumNames.getDisplayName(this);
   }

}
