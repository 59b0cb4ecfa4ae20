/*
 * Base one-boolean message that writes the flag and nothing else. Subclasses call writeTo first
 * and then append their own fields; reading is not supported.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class FlagCommand implements Streamable {
   
   private boolean flag;

   public FlagCommand(boolean flag) {
      this.flag = flag;
   }

   public void readFrom(DataReader r) throws IOException {
      throw new UnsupportedOperationException();
   }

   public void writeTo(DataWriter out) throws IOException {
      out.writeBoolean(flag);
   }

}
