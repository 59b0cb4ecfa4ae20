package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;

class Command {
   CommandType commandType;
   Streamable target;
   int requestId;

   Command(CommandType commandType, Streamable target, int requestId) {
      this.commandType = commandType;
      this.target = target;
      this.requestId = requestId;
   }

   /**
    * Only the type and request id are printed. The target is left out.
    */
   public String toString() {
      return new StringBuffer().append("command type: ").append(commandType).append(", id: ").append(requestId).toString();
   }
}
