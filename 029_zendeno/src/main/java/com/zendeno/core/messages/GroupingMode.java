package com.zendeno.core.messages;

/**
 * How the nodes of a requested tree or hotspot list are grouped: by the aggregation levels
 * (method, class, package, Java EE and Spring component), or, for the monitor views, by thread,
 * by monitor or by monitor class. The names are those of the API's aggregation parameter.
 */
public enum GroupingMode {

   METHOD("method"),
   CLASS("class"),
   PACKAGE("package"),
   JEE_SPRING("component"),
   THREADS("threads"),
   MONITORS("monitors"),
   MONITOR_CLASSES("monitorClasses");

   private final String name;

   /**
    * Null maps to METHOD, but an unknown name returns null, so callers must handle null.
    */
   public static GroupingMode fromName(String name) {
      if (name == null) {
         return METHOD;
      }
      for (GroupingMode mode : values()) {
         if (mode.name.equals(name)) {
            return mode;
         }
      }
      return null;
   }

   GroupingMode(String name) {
      this.name = name;
   }

   /**
    * The wire id: the declaration order, so method, class, package and component are 0 to 3 as
    * the agent's aggregation codes.
    */
   public int getId() {
      return ordinal();
   }
}
