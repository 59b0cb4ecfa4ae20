/*
 * Bundles a command type, a streamable payload and an integer id; toString shows the type and the
 * id but not the payload.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;

class Command {
   CommandType type;
   Streamable payload;
   int eventId;

   Command(CommandType commandType, Streamable target, int requestId) {
      this.type = commandType;
      this.payload = target;
      this.eventId = requestId;
   }

   public String toString() {
      return new StringBuffer().append("command type: ").append(type).append(", id: ").append(eventId).toString();
   }
}
