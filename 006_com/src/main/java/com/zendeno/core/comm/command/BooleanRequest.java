/*
 * Write-only message carrying one boolean; subclasses that add fields call its write before
 * writing their own.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class BooleanRequest implements Message {
   private boolean flag;

   public BooleanRequest(boolean value) {
      this.flag = value;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      // Decoding is not supported, so any read attempt throws UnsupportedOperationException.
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      out.writeBoolean(this.flag);
   }
}
