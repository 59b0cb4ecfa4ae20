/*
 * Reads a settings reply: first the parent's fields, then an int count followed by that many
 * IdAndFlags entries; it reports itself as both summary and live.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IdAndFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsResponse extends RootNodeReply {
   private List<IdAndFlags> entries;

   public boolean isSummary() {
      return true;
   }

   public boolean isLive() {
      return true;
   }

   public void read(DataReader in) throws IOException {
      super.read(in);
      int size = in.readInt();
      // A count of zero or less leaves entries null rather than empty, so getEntries can return
      // null.
      if (size > 0) {
         entries = new ArrayList<>();
         for (int i = 0; i < size; i++) {
            IdAndFlags entry = new IdAndFlags();
            entry.readFrom(in);
            entries.add(entry);
         }
      }
   }

   public List<IdAndFlags> getEntries() {
      return entries;
   }
}
