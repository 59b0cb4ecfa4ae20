/*
 * Defines three method call recording types. Each has an identifier string, an int id, a radio
 * label, a flag exposed as isAsync and a description with default text, with the label and
 * description coming from CoreMessages. fromId maps an int back to a constant and throws
 * AssertionError for any id it doesn't know. toString returns the label and getIdentifier returns
 * the identifier string.
 */
package com.zendeno.core.messages;

import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.types.IdEnum;
import com.welneria.framework.types.PersistentEnum;
import com.zendeno.core.CoreMessages;

/**
 * CPU profiling settings.
 */
public enum RecordingType
      implements IdEnum, PersistentEnum, DescribedEnum {

   /**
    * The ids are 1, 3 and 4; no constant uses 2.
    */
   INSTRUMENTATION("instrumentation", 1, CoreMessages.getString("method.call.recording.type.instrumentation.radio"), false, CoreMessages.text("method.call.recording.type.instrumentation", "The bytecode is modified to track method entry and exit.")),

   SAMPLING("sampling", 3, CoreMessages.getString("method.call.recording.type.sampling.radio"), true, CoreMessages.text("method.call.recording.type.sampling", "Call stacks are inspected periodically at safe-point pauses with help of the JVM tool interface.")),

   ASYNC_SAMPLING("async", 4, CoreMessages.getString("method.call.recording.type.async.sampling.radio"), true, CoreMessages.text("method.call.recording.type.async.sampling", "Call stacks are inspected asynchronously with the help of a low-level signal handler. This mode is only available on macOS and Linux."));

   private final String name;
   private final int id;
   private final String label;
   /**
    * Exposed through isAsync; true for both sampling constants and false for instrumentation.
    */
   private final boolean asyncSupported;
   private final String description;


   /**
    * Example: fromId(1) and fromId(2) both return INSTRUMENTATION and fromId(4) returns
    * ASYNC_SAMPLING. fromId(0) or fromId(5) throws with the id in the message, so a caller never
    * receives null.
    */
   public static RecordingType fromId(int id) {
      // id 2 is mapped to instrumentation
      if (id == 2) {
         id = 1;
      }
      for (RecordingType type : values()) {
         if (type.getId() == id) {
            return type;
         }
      }
      throw new AssertionError("no method recording type with id " + id + " found");
   }

   RecordingType(String name, int id, String label, boolean asyncSupported, String description) {
      this.name = name;
      this.id = id;
      this.label = label;
      this.asyncSupported = asyncSupported;
      this.description = description;
   }

   @Override
   public int getId() {
      return id;
   }

   public boolean isAsync() {
      return asyncSupported;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getIdentifier() {
      return name;
   }

   public RecordingType[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return label;
   }

   /**
    * Returns a new copy of all constants through values().
    */
   @Override
   public Enum[] getConstants() {
      return getValues();
   }

}
