/*
 * Write-only request that adds a second flag and an int to the single boolean of BooleanRequest.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class BooleanIntRequest extends BooleanRequest {
   private boolean flag;
   private int value;

   public BooleanIntRequest(boolean baseFlag,boolean flag,int value) {
      super(baseFlag);

      this.flag = flag;
      this.value = value;
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      // The parent's flag goes out first, so the stream holds baseFlag, flag and value, in that
      // order.
      super.write(out,version);

      out.writeBoolean(flag);
      out.writeInt(value);
   }
}
