/*
 * Event delivered to AgentComListener in one of two shapes: a typed event with an arbitrary data
 * object, or a progress event. A progress event always has type PROGRESS_INFO and carries a state,
 * progress, event id and an optional message. Fields that the chosen constructor does not set stay
 * null or 0.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.response.ProfilingData;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
   private AgentEventType type;
   private Object data;
   private ProgressState state;
   private int progress;
   private int eventId;
   private String message;

   public AgentComEvent(Object source, AgentEventType type, Object data) {
      super(source);

      this.type = type;
      this.data = data;
   }

   public AgentComEvent(Object source, ProgressState state, int progress, int eventId) {
      // Progress event without a message, so getMessage returns null.
      this(source, state, progress, eventId, null);
   }

   public AgentComEvent(Object source, ProgressState state, int progress, int eventId, String message) {
      super(source);

      this.state = state;
      this.progress = progress;
      this.eventId = eventId;
      this.message = message;

      this.type = AgentEventType.PROGRESS_INFO;
   }

   public AgentEventType getType() {
      return this.type;
   }

   public ProfilingData getData() {
      // Returns data only when it is a ProfilingData; any other payload, or null, gives null. A
      // payload of another type therefore cannot be reached through this getter.
      return this.data instanceof ProfilingData ? (ProfilingData) this.data : null;
   }

   public int getEventId() {
      return this.eventId;
   }

   public ProgressState getState() {
      return this.state;
   }

   public int getProgress() {
      return this.progress;
   }

   public String getMessage() {
      return this.message;
   }

   @Override
   public String toString() {
      // Shows the class of the data, not its contents, and leaves the data part out when data is
      // null.
      return "AgentComEvent: " + this.type + (this.data == null ? "" : ", data: " + this.data.getClass());
   }
}
