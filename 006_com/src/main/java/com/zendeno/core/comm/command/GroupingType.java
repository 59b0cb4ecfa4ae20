/*
 * Grouping modes, each with a numeric id, a display label ending in a space, and a lookup key. The
 * key and label lookups return METHOD for null and null when nothing matches.
 */
package com.zendeno.core.comm.command;

public enum GroupingType implements Labeled {
   METHOD(0,"Methods ","method"),
   CLASS(1,"Classes ","class"),
   PACKAGE(2,"Packages ","package"),
   J2EE_COMPONENTS(3,"Java EE Components ","component");

   /**
    * Omits METHOD, so getValues offers only CLASS, PACKAGE and J2EE_COMPONENTS, while the lookups
    * below search all four constants.
    */
   private final static GroupingType[] values = { CLASS,PACKAGE,J2EE_COMPONENTS };

   public static GroupingType[] getValues() {
      return values;
   }

   /**
    * Key match is exact and case-sensitive: "package" gives PACKAGE, "Package" gives null.
    */
   public static GroupingType fromKey(String str) {
      if(str == null) {
         return METHOD;
      }

      for(GroupingType type : values()) {
         if(type.getKey().equals(str)) {
            return type;
         }
      }

      return null;
   }

   public static GroupingType fromLabel(String str) {
      if(str == null) {
         return METHOD;
      }

      for(GroupingType type : values()) {
         // Labels are trimmed before comparing, so "Classes" matches CLASS, while "Classes " with
         // its trailing space does not.
         if(type.getLabel().trim().equals(str)) {
            return type;
         }
      }

      return null;
   }

   private int id;
   private String label;
   private String key;

   private GroupingType(int id,String label,String key) {
      this.id = id;
      this.label = label;
      this.key = key;
   }

   public int getId() {
      return this.id;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public String getKey() {
      return this.key;
   }

   @Override
   public String toString() {
      return this.label;
   }
}
