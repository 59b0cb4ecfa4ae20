/*
 * Three constants of the kinds of monitor data, each with a numeric id from 1 to 3 and a display
 * label. toString returns the display label.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class MonitorDataType extends Enum_<MonitorDataType> {
   
   public static final MonitorDataType MONITORS = new MonitorDataType("MONITORS", 0, 1, "Monitors");
   public static final MonitorDataType THREADS = new MonitorDataType("THREADS", 1, 2, "Threads");
   public static final MonitorDataType MONITOR_CLASSES = new MonitorDataType("MONITOR_CLASSES", 2, 3, "Classes of monitors");
   
   private int id;
   private String label;
   
   /**
    * Listed in ordinal order for registration with Enum_. values() hands out a clone, so callers
    * cannot reorder this shared array.
    */
   private static final MonitorDataType[] VALUES = {MONITORS, THREADS, MONITOR_CLASSES};

   static {
      Enum_.setEnumConstants(MonitorDataType.class, values());
   }

   public static MonitorDataType[] values() {
      return (MonitorDataType[]) VALUES.clone();
   }

   public static MonitorDataType valueOf(String name) {
      return (MonitorDataType) Enum_.valueOf(MonitorDataType.class, name);
   }
   
   private MonitorDataType(String name, int ordinal, int id, String label) {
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
