/*
 * Writes the inherited flag, then a second boolean, then an int count.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class BooleanIntMessage extends FlagCommand {

   private boolean flag2;
   private int count;

   public BooleanIntMessage(boolean flag1, boolean flag2, int count) {
      super(flag1);
      this.flag2 = flag2;
      this.count = count;
   }

   /**
    * flag1 goes out first because super.writeTo runs before the two fields of this class.
    */
   public void writeTo(DataWriter out) throws IOException {
      super.writeTo(out);
      out.writeBoolean(flag2);
      out.writeInt(count);
   }

}
