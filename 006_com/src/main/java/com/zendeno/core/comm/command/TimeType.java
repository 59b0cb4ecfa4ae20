/*
 * Time measures, each with an id and a display label. fromId decodes ids 1 and 2 and throws
 * AssertionError for any other id, unlike ThreadState.fromId, which returns null.
 */
package com.zendeno.core.comm.command;

/**
 * Differentiates between ELAPSED and ESTIMATED_CPU time
 */
public enum TimeType {
   ELAPSED(1,"Elapsed time"),ESTIMATED_CPU(2,"Estimated CPU time");

   public static TimeType fromId(int id) {
      for(TimeType type : values()) {
         if(type.getId() == id) {
            return type;
         }
      }

      throw new AssertionError("no time type with id "+id+" found");
   }

   private int id;
   private String label;

   private TimeType(int id,String label) {
      this.id = id;
      this.label = label;
   }

   public int getId() {
      return id;
   }

   /**
    * Gives the label, for example "Elapsed time".
    */
   @Override
   public String toString() {
      return label;
   }
}
