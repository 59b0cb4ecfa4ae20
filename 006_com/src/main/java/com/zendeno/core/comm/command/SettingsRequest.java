/*
 * Collects settings through setters and writes them as one flat record: six booleans and three
 * ints, then a filter list and a probe list. Nothing is read back, because read throws. Fields
 * never set go out as false or 0. SnapshotFilesMessage embeds this record after its own fields
 * when settings are present.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SettingsRequest implements Message {
   private boolean flagA;
   private boolean flagB;
   private boolean flagC;
   private boolean flagD;
   private boolean flagE;
   private boolean flagF;
   private int limit;
   private int depth;
   private int timeout;
   private List filters;
   private List probeEntries;

   public void setFlagF(boolean comp){
      this.flagF = comp;
   }

   public void setLimit(int limit) {
      this.limit = limit;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   public void setFlagA(boolean flagA) {
      this.flagA = flagA;
   }

   public void setFlagB(boolean flagB) {
      this.flagB = flagB;
   }

   public void setFlagC(boolean flagC) {
      this.flagC = flagC;
   }

   public void setFlagD(boolean flagD) {
      this.flagD = flagD;
   }

   public void setFlagE(boolean flagE) {
      this.flagE = flagE;
   }

   public void setFilters(List filters) {
      this.filters = filters;
   }

   public void setProbeEntries(List probeEntries) {
      this.probeEntries = probeEntries;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      // The write order is flagA, flagD, flagB, flagC, flagF, limit, flagE, depth, timeout, which
      // differs from the declaration order. The stream has no field tags, so the receiving side
      // depends on this exact sequence; inserting or reordering a field shifts every value after
      // it.
      out.writeBoolean(flagA);
      out.writeBoolean(flagD);
      out.writeBoolean(flagB);
      out.writeBoolean(flagC);
      out.writeBoolean(flagF);
      out.writeInt(limit);
      out.writeBoolean(flagE);
      out.writeInt(depth);
      out.writeInt(this.timeout);

      // Filters go out as a count (0 when the list is null), then an int id and an included
      // boolean for each entry. Any element that is not a FilterEntry throws ClassCastException
      // partway through the write. For example, two entries with ids 3 and 7 write 2, 3, its flag,
      // 7, its flag.
      if(this.filters == null) {
         out.writeInt(0);
      } else {
         out.writeInt(this.filters.size());

         for(Iterator it = this.filters.iterator(); it.hasNext();) {
            FilterEntry entry = (FilterEntry)it.next();
            out.writeInt(entry.id);
            out.writeBoolean(entry.included);
         }
      }

      // The probes of the recording profile follow in the same form: a count (0 for none), then
      // an int probe type id and a boolean enabled flag for each.
      if(this.probeEntries == null) {
         out.writeInt(0);
      } else {
         out.writeInt(this.probeEntries.size());

         for(Iterator it = this.probeEntries.iterator(); it.hasNext();) {
            ProbeEntry entry = (ProbeEntry)it.next();
            out.writeInt(entry.id);
            out.writeBoolean(entry.enabled);
         }
      }
   }
}
