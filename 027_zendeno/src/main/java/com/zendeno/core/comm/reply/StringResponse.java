/*
 * Reads a tree-holding reply whose snapshot is a PayloadRecord, then a count-prefixed list of
 * IdAndFlags entries, and can shift the tree's record times against a VM start time.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IdAndFlags;
import com.zendeno.core.data.PayloadRecord;
import com.zendeno.core.data.PayloadRecord2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StringResponse extends TreeHolderResponse {
   private List<IdAndFlags> entries;

   public PayloadRecord getTree() {
      return (PayloadRecord) getSnapshot();
   }

   protected boolean isLegacy() {
      return true;
   }

   public void readFrom(DataReader in) throws IOException {
      super.readFrom(in);
      int size = in.readInt();
      // A count of zero or less leaves entries null, so callers of getEntries must handle null.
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

   /**
    * Walks the tree from getTree and subtracts vmStartTime from each child record of every node it
    * visits; nodes with null children are skipped, and preVisit always returns true.
    */
   public void shiftVmStartTime(final long vmStartTime) {
      getTree().visit(new TreeVisitor() {
         public boolean preVisit(Object node) {
            PayloadRecord.PayloadNodeInfo entry = (PayloadRecord.PayloadNodeInfo)node;
            if (entry.getChildren() != null) {
               for (PayloadRecord2 rec : entry.getChildren()) {
                  rec.substractVmStartTime(vmStartTime);
               }
            }
            return true;
         }
      });
   }
}
