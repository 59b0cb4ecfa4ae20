/*
 * Serializes a flagged list of probe samples for the given protocol version. It writes the flag,
 * then the entry count as a short, then each sample.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class EntryList
{
   private List entries;
   private boolean flag;

   public EntryList(List entries, boolean flag)
   {
      this.entries = entries;
      this.flag = flag;
   }

   public void write(DataWriter writer, int version) throws IOException
   {
      writer.writeBoolean(this.flag);
      writer.writeShort(this.entries.size());

      for (Iterator iterator = this.entries.iterator(); iterator.hasNext();)
      {
         // Every entry must be a ProbeSample, or this cast throws ClassCastException.
         ProbeSample sample = (ProbeSample) iterator.next();

         sample.write(writer, version);
      }
   }
}
