/*
 * Write-only message carrying one string, sent with writeUTF; read throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class StringRequest implements Message {
   private String value;

   public StringRequest(String value) {
      this.value = value;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      // The string is the entire payload of this message.
      out.writeUTF(this.value);
   }
}
