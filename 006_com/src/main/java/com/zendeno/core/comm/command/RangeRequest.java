/*
 * Write-only message for an optional int range: an enabled flag, followed by start and end only
 * when enabled.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class RangeRequest implements Message {
   private boolean enabled;
   private int start;
   private int end;

   public RangeRequest(boolean enabled,int start,int end) {
      this.enabled = enabled;
      this.start = start;
      this.end = end;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      out.writeBoolean(this.enabled);

      // The payload length depends on the flag: one boolean when disabled, a boolean and two ints
      // when enabled.
      if(this.enabled) {
         out.writeInt(this.start);
         out.writeInt(this.end);
      }
   }
}
