/*
 * Defines three split resolution modes, each with a stored key and an alias, and maps a stored
 * string back to a mode.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.EnumNames;

public enum SplitResolution {
   PATH("path", "1"),
   SCRIPT_SERVLET("script", "2"),
   SCRIPT_GENERIC("generic", "none");

   private String key;
   private String alias;

   /**
    * Checks each constant's key, then its alias, in declaration order; for example, "none" gives
    * SCRIPT_GENERIC. A null or unmatched value returns defaultValue.
    */
   public static SplitResolution fromKey(String value, SplitResolution defaultValue) {
      SplitResolution[] resolutions = values();
      int count = resolutions.length;

      for(int index = 0; index < count; ++index) {
         SplitResolution resolution = resolutions[index];
         if (resolution.key.equals(value) || resolution.alias != null && resolution.alias.equals(value)) {
            return resolution;
         }
      }

      return defaultValue;
   }

   private SplitResolution(String key, String alias) {
      this.key = key;
      this.alias = alias;
   }

   public String getKey() {
      return this.key;
   }

   /**
    * Returns the EnumNames display name, not the key; settings store getKey.
    */
   @Override
   public String toString() {
      return EnumNames.getDisplayName(this);
   }
}
