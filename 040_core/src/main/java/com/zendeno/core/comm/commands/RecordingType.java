/*
 * The two recording kinds, each with a wire id, a display label and a flag that tells whether it
 * is instrumented. fromId converts a numeric id into a constant.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class RecordingType extends Enum_<RecordingType> {
   
   public static final RecordingType DYNAMIC_INSTRUMENTATION = new RecordingType("DYNAMIC_INSTRUMENTATION", 0, 1, "Dynamic Instrumentation", true);
   public static final RecordingType SAMPLING = new RecordingType("SAMPLING", 1, 3, "Sampling", false);
   
   private int id;
   private String label;
   private boolean instrumented;
   
   /**
    * Declared after the constants so that the static block registers non-null entries.
    */
   private static final RecordingType[] VALUES = {DYNAMIC_INSTRUMENTATION, SAMPLING};

   static {
      Enum_.setEnumConstants(RecordingType.class, values());
   }

   public static RecordingType[] values() {
      return (RecordingType[]) VALUES.clone();
   }

   public static RecordingType valueOf(String name) {
      return (RecordingType) Enum_.valueOf(RecordingType.class, name);
   }
   
   /**
    * Only ids 1, 2 and 3 resolve. fromId(3) returns SAMPLING, and any other id, such as 4, throws
    * AssertionError rather than returning null.
    */
   public static RecordingType fromId(int id) {
      // id 2 is treated like id 1 (dynamic instrumentation)
      if (id == 2) {
         id = 1;
      }

      for (RecordingType recordingType : values()) {
         if (recordingType.getId() == id) {
            return recordingType;
         }
      }

      throw new AssertionError("no method recording type with id " + id + " found");
   }
   
   private RecordingType(String name, int ordinal, int id, String label, boolean instrumented) {
      super(name, ordinal);
      this.id = id;
      this.label = label;
      this.instrumented = instrumented;
   }
   
   public int getId() {
      return id;
   }
   
   public boolean isInstrumented() {
      return instrumented;
   }
   
   public String toString() {
      return label;
   }
}
