/*
 * Extends IntCommand with a boolean that is written after IntCommand's own output for its two
 * codes.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class PairFlagMessage extends IntCommand {

   private boolean flag;

   public PairFlagMessage(int codeHigh, int codeLow, boolean flag) {
      super(codeHigh, codeLow);
      this.flag = flag;
   }

   public void writeTo(DataWriter out) throws IOException {
      super.writeTo(out);
      out.writeBoolean(flag);
   }

}
