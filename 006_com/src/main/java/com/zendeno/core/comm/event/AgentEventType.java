/*
 * Agent communication event types, each marked fatal or not. Nine constants pass true and report
 * isFatal; the rest use the no-argument constructor.
 */
package com.zendeno.core.comm.event;

public enum AgentEventType {
   UNRECOVERABLE_ERROR(true),
   CONNECTION_ESTABLISHED,
   PARAMETERS_SET,
   CONNECTION_LOST(true),
   DATA_AVAILABLE,
   RETRYING,

   UNKNOWN_HOST(true),
   NO_VALID_PORT(true),
   TIMED_OUT(true),

   INVALID_LICENSE(true),

   WRONG_LIBRARY_VERSION(true),
   INVALID_LIBRARY_VERSION_ANSWER(true),

   VM_STATE_CHANGED,
   PROGRESS_INFO,
   RETRANSFORMATION_INCOMPLETE,

   CLOSED(true),
   COMMAND_PROCESSED;

   private boolean fatal;

   private AgentEventType(boolean fatal) {
      this.fatal = fatal;
   }

   /**
    * Leaves fatal at its default false, so constants declared without arguments are non-fatal.
    */
   private AgentEventType() {
   }

   public boolean isFatal() {
      return this.fatal;
   }
}
