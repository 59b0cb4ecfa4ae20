/*
 * Lists the heap action kinds, each with a numeric code and a display text. fromCode turns a code
 * back into a kind and returns NONE for an unknown code such as 7.
 */
package com.zendeno.core.analysis;

public enum HeapActionType {
   NONE(0, "none"),
   MARK_ACTION(1, "mark heap action"),
   HEAP_DUMP(2, "heap dump");

   private final int code;
   private final String description;

   HeapActionType(int code, String description) {
      this.code = code;
      this.description = description;
   }

   public int getCode() {
      return code;
   }

   public static HeapActionType fromCode(int code) {
      for (HeapActionType value : values()) {
         if (value.code == code) {
            return value;
         }
      }
      return NONE;
   }

   @Override
   public String toString() {
      return description;
   }
}
