/*
 * Progress notification for ProgressAvailableListener. It carries the same event id, state,
 * progress and message as a PROGRESS_INFO AgentComEvent, but no type or data.
 */
package com.zendeno.core.comm.event;

import java.util.EventObject;

public class ProgressAvailableEvent extends EventObject {
   private int eventId;
   private ProgressState state;
   private int progress;
   private String message;

   public ProgressAvailableEvent(Object source, int eventId, ProgressState state, int progress, String message) {
      super(source);
      this.eventId = eventId;
      this.state = state;
      this.progress = progress;
      this.message = message;
   }

   public int getEventId() {
      return eventId;
   }

   public ProgressState getState() {
      return state;
   }

   public int getProgress() {
      return progress;
   }

   public String getMessage() {
      return message;
   }

   @Override
   public String toString() {
      // The message is left out of this text; only the id, state and progress appear.
      return "ProgressAvailableEvent{"+
              "eventId="+eventId+
              ", progressState="+state+
              ", progress="+progress+
            '}';
   }
}
