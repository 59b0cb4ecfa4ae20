/*
 * Lists the two object scopes, each with a display description and a key that serves as both
 * getKey and getCode, and fromKey turns a key back into a constant.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;
import com.zendeno.core.comm.message.ScopeOption;

public enum ObjectScope implements ScopeOption, KeyedEnum {
   ALL_OBJECTS("All objects", "all"),
   RECORDED_OBJECTS("Recorded objects", "recorded");

   private String description;
   private String key;

   /**
    * A null key falls back to ALL_OBJECTS, while an unmatched key returns null; matching is exact
    * and case-sensitive, so fromKey("recorded") gives RECORDED_OBJECTS but fromKey("Recorded")
    * gives null.
    */
   public static ObjectScope fromKey(String key) {
      if (key == null) {
         return ALL_OBJECTS;
      } else {
         for(ObjectScope objectScope : values()) {
            if (objectScope.getKey().equals(key)) {
               return objectScope;
            }
         }

         return null;
      }
   }

   private ObjectScope(String description, String key) {
      this.description = description;
      this.key = key;
   }

   @Override
   public String getKey() {
      return this.key;
   }

   @Override
   public String toString() {
      return this.description;
   }

   @Override
   public String getCode() {
      return this.key;
   }

   public ObjectScope[] getValues() {
      return values();
   }

   @Override
   public ObjectScope[] getConstants() {
      return this.getValues();
   }
}
