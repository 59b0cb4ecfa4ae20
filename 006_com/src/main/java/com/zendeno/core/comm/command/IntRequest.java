/*
 * Write-only message carrying one int; read throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class IntRequest implements Message {
   private int value;

   public IntRequest(int value) {
      this.value = value;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      // This write sends only the int itself, with no count or flag before it.
      out.writeInt(this.value);
   }
}
