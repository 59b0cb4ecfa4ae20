/*
 * An event delivered from agent communication, built in one of two shapes. The first shape carries
 * an event type and an optional command. The second is a progress event, always typed
 * PROGRESS_INFO, carrying a state, processed and total counts, and a message. Fields that one
 * shape does not set keep their defaults of null or 0.
 */
package com.zendeno.core.comm.events;

import com.zendeno.core.comm.data.AgentCommand;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
   
   /**
    * A command-shaped event leaves state and message null and both counts at 0. A progress event
    * leaves data null.
    */
   private AgentComEvent.EventType eventType;
   private AgentCommand data;
   private ProgressState state;
   private int processed;
   private int total;
   private String message;
   
   public AgentComEvent(Object source, AgentComEvent.EventType eventType, AgentCommand data) {
      super(source);
      this.eventType = eventType;
      this.data = data;
   }
   
   /**
    * eventType is fixed to PROGRESS_INFO here, so callers test getEventType to know that the
    * progress getters carry values.
    */
   public AgentComEvent(Object source, ProgressState state, int processed, int total, String message) {
      super(source);
      this.state = state;
      this.processed = processed;
      this.total = total;
      this.message = message;
      eventType = AgentComEvent.EventType.PROGRESS_INFO;
   }

   public AgentComEvent.EventType getEventType() {
      return eventType;
   }
   
   public AgentCommand getData() {
      return data;
   }
   
   public int getTotal() {
      return total;
   }
   
   public ProgressState getState() {
      return state;
   }
   
   public int getProcessed() {
      return processed;
   }
   
   public String getMessage() {
      return message;
   }

   /**
    * Only the class of the command is printed, never its contents. The data part is omitted
    * entirely when data is null.
    */
   public String toString() {
      return "AgentComEvent: " + eventType + (data == null ? "" : ", data: " + data.getClass());
   }
   
   /**
    * Seventeen event kinds with ordinals 0 to 16. VALUES lists them in the same order, and it is
    * declared after them so the static block registers every one.
    */
   public static final class EventType extends Enum_<AgentComEvent.EventType> {
      
      public static final AgentComEvent.EventType UNRECOVERABLE_ERROR = new AgentComEvent.EventType("UNRECOVERABLE_ERROR", 0);
      public static final AgentComEvent.EventType CONNECTION_ESTABLISHED = new AgentComEvent.EventType("CONNECTION_ESTABLISHED", 1);
      public static final AgentComEvent.EventType PARAMETERS_SET = new AgentComEvent.EventType("PARAMETERS_SET", 2);
      public static final AgentComEvent.EventType CONNECTION_LOST = new AgentComEvent.EventType("CONNECTION_LOST", 3);
      public static final AgentComEvent.EventType DATA_AVAILABLE = new AgentComEvent.EventType("DATA_AVAILABLE", 4);
      public static final AgentComEvent.EventType RETRYING = new AgentComEvent.EventType("RETRYING", 5);
      public static final AgentComEvent.EventType UNKNOWN_HOST = new AgentComEvent.EventType("UNKNOWN_HOST", 6);
      public static final AgentComEvent.EventType NO_VALID_PORT = new AgentComEvent.EventType("NO_VALID_PORT", 7);
      public static final AgentComEvent.EventType TIMED_OUT = new AgentComEvent.EventType("TIMED_OUT", 8);
      public static final AgentComEvent.EventType INVALID_LICENSE = new AgentComEvent.EventType("INVALID_LICENSE", 9);
      public static final AgentComEvent.EventType WRONG_LIBRARY_VERSION = new AgentComEvent.EventType("WRONG_LIBRARY_VERSION", 10);
      public static final AgentComEvent.EventType INVALID_LIBRARY_VERSION_ANSWER = new AgentComEvent.EventType("INVALID_LIBRARY_VERSION_ANSWER", 11);
      public static final AgentComEvent.EventType VM_STATE_CHANGED = new AgentComEvent.EventType("VM_STATE_CHANGED", 12);
      public static final AgentComEvent.EventType PROGRESS_INFO = new AgentComEvent.EventType("PROGRESS_INFO", 13);
      public static final AgentComEvent.EventType RETRANSFORMATION_INCOMPLETE = new AgentComEvent.EventType("RETRANSFORMATION_INCOMPLETE", 14);
      public static final AgentComEvent.EventType CLOSED = new AgentComEvent.EventType("CLOSED", 15);
      public static final AgentComEvent.EventType COMMAND_PROCESSED = new AgentComEvent.EventType("COMMAND_PROCESSED", 16);

      private static final AgentComEvent.EventType[] VALUES = {UNRECOVERABLE_ERROR, CONNECTION_ESTABLISHED,
            PARAMETERS_SET, CONNECTION_LOST, DATA_AVAILABLE, RETRYING, UNKNOWN_HOST, NO_VALID_PORT, TIMED_OUT,
            INVALID_LICENSE, WRONG_LIBRARY_VERSION, INVALID_LIBRARY_VERSION_ANSWER, VM_STATE_CHANGED, PROGRESS_INFO,
            RETRANSFORMATION_INCOMPLETE, CLOSED, COMMAND_PROCESSED};

      static {
         Enum_.setEnumConstants(AgentComEvent.EventType.class, values());
      }

      public static AgentComEvent.EventType[] values() {
         return (AgentComEvent.EventType[]) VALUES.clone();
      }

      public static AgentComEvent.EventType valueOf(String name) {
         return (AgentComEvent.EventType) Enum_.valueOf(AgentComEvent.EventType.class, name);
      }

      private EventType(String name, int ordinal) {
         super(name, ordinal);
      }
   }
}
