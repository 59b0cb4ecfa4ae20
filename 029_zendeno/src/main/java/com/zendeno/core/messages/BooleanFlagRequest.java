/*
 * Adds one boolean to the FlagBaseRequest encoding.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Simple message for display request with single flag.
 */
public class BooleanFlagRequest extends FlagBaseRequest {
   private final boolean flag;

   public BooleanFlagRequest(boolean singular, boolean flag) {
      super(singular);
      this.flag = flag;
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      // The superclass fields come first, so the flag is the last value written.
      super.writeTo(out, index);
      out.writeBoolean(flag);
   }
}
