/*
 * Two time measures, elapsed and estimated CPU, with ids 1 and 2 and a display label. fromId
 * converts an id back to a constant, and toString returns the label.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class TimeType extends Enum_<TimeType> {
   
   public static final TimeType ELAPSED = new TimeType("ELAPSED", 0, 1, "Elapsed time");
   public static final TimeType ESTIMATED_CPU = new TimeType("ESTIMATED_CPU", 1, 2, "Estimated CPU time");
   
   private int id;
   private String label;
   
   private static final TimeType[] VALUES = {ELAPSED, ESTIMATED_CPU};

   static {
      Enum_.setEnumConstants(TimeType.class, values());
   }

   public static TimeType[] values() {
      return (TimeType[]) VALUES.clone();
   }

   public static TimeType valueOf(String name) {
      return (TimeType) Enum_.valueOf(TimeType.class, name);
   }
   
   /**
    * A linear search over the two constants. Any id other than 1 or 2 throws AssertionError
    * instead of returning null.
    */
   public static TimeType fromId(int id) {
      for (TimeType timeType : values()) {
         if (timeType.getId() == id) {
            return timeType;
         }
      }
      
      throw new AssertionError("no time type with id " + id + " found");
   }
   
   private TimeType(String name, int ordinal, int id, String label) {
      super(name, ordinal);
      this.id = id;
      this.label = label;
   }
   
   public int getId() {
      return id;
   }
   
   public String toString() {
      return label;
   }
}
