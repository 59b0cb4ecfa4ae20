package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * A long value followed by an int slot on the wire; read and write must keep that order.
 */
public class FieldEntry extends LongValue {
   private int slot;

   public FieldEntry(long value) {
      this.value = _Long.valueOf(value);
   }

   public FieldEntry() {
   }

   public int getSlot() {
      return this.slot;
   }

   public void read(CommandReader in) throws IOException {
      super.read(in);
      this.slot = in.readInt();
   }

   public void write(CommandWriter out) throws IOException {
      super.write(out);
      out.writeInt(this.slot);
   }
}
