/*
 * Reads a reference record from the command stream: an int index, then two reference lists, each
 * filled only when its flag byte equals 1. Both lists are created before their flags are checked,
 * so the getters return a list even when a flag is off. Write throws, so this record can only be
 * read.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class RefEntry implements CommandArgs {
   private Integer index;
   private ReferenceList firstList;
   private ReferenceList secondList;

   public void read(CommandReader in) throws IOException {
      this.index = _Integer.valueOf(in.readInt());
      // Each list is preceded by a presence flag
      this.firstList = new ReferenceList();
      if (in.readByte() == 1) {
         this.firstList.read(in, null);
      }

      this.secondList = new ReferenceList();
      if (in.readByte() == 1) {
         this.secondList.read(in, null);
      }

   }

   public void write(CommandWriter out) throws IOException {
      throw new UnsupportedOperationException();
   }

   public Integer getIndex() {
      return this.index;
   }

   public ReferenceList getFirstList() {
      return this.firstList;
   }

   public ReferenceList getSecondList() {
      return this.secondList;
   }

   public String toString() {
      return this.index + ":\n" + this.firstList.toString() + "\n";
   }
}
