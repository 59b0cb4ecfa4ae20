/*
 * Loads a stored snapshot file in two passes. The first pass in readHeader reads every object and
 * class record, registers it and adds it to a snapshot, then loads the entry records. The second
 * pass rereads the same records from the start and stores each record's file offset in its entry.
 * visit replays the records in the same order, so all of these rely on one layout.
 */
package com.zendeno.core.session.load;

import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.ReferenceSet;
import com.zendeno.core.data2.SnapshotListener;

import java.io.File;
import java.io.IOException;

public class SnapshotLoader extends AbstractHeapReader
{
   public SnapshotLoader(File baseFile, AgentCommunication comm, SnapshotListener list, int version) throws IOException
   {
      super(baseFile, comm, list, version, new ProfileReader(), false, true);
   }

   public boolean isVerifying()
   {
      return true;
   }

   protected void readHeader() throws IOException
   {
      buildKindMap();

      snapshot = ReferenceSet.create(-1, false, this);
      long length = file.length();

      storage.setPosition(0);
      // An empty store leaves only the empty base snapshot.
      if (storage.getLength() > 0)
      {
         // The word size must be set before any id-sized value is read.
         storage.setWordSize(storage.readInt());
         snapshot = ReferenceSet.create(-1, false, this);
         if (storage.readBoolean())
         {
            cancelled = storage.readBoolean();
            resultsCached = storage.readBoolean();
            // Object records go into this new snapshot, while the class records below go into the
            // base snapshot.
            ReferenceSet s = addSnapshot(false);

            // Each object record is preceded by a true flag; a false flag ends the list, and a
            // count of class records follows.
            while (storage.readBoolean())
            {
               // Progress here is the file position as a percent of the file length.
               reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                              storage.getPosition() * 100 / length);
               HeapItemDump dump = readNext();
               processObject(dump, false);
               register(dump, true, false);
               s.add(dump);
               size++;
            }

            int classCount = storage.readInt();
            for (int i = 0; i < classCount; i++)
            {
               reportProgress(ProgressState.SCANNING_HEAP_DUMP,
                              storage.getPosition() * 100 / length);
               HeapItemDump dump = readNext();
               register(dump, false, false);
               processObject(dump, false);
               snapshot.add(dump);
               size++;
            }

            // init returns the progress state used for the offset pass.
            ProgressState initState = init();

            int recordCount = storage.readInt();
            for (int i = 0; i < recordCount; i++)
            {
               EntryRecord rec = new EntryRecord();
               rec.load(this);
               addRecord(rec);
            }

            ReferenceFilter filter = new ReferenceFilter(null);
            long count = 0;
            // Rewinds to the same start that visit uses, so the second pass rereads the object
            // records in first-pass order.
            storage.setPosition(7);
            while (storage.readBoolean())
            {
               count++;
               // count runs across objects and classes and is divided by size, the total counted
               // in the first pass, so the pass ends at 100 percent.
               reportProgress(initState, count * 100 / this.size);
               long offset = storage.getPosition();
               HeapItemDump dump = readNextWith(filter);
               // The offset is taken before reading, so it points at the record's start and lets
               // the entry for that object id find its record in the file.
               getEntry(dump.getObjectId()).setOffset(offset);
            }

            int klassCount = storage.readInt();
            for (int i = 0; i < klassCount; i++)
            {
               count++;
               reportProgress(initState, count * 100 / this.size);
               long offset = storage.getPosition();
               HeapItemDump dump = readNextWith(filter);
               getEntry(dump.getObjectId()).setOffset(offset);
            }
         }
      }
   }

   public void visit(RecordVisitor visitor) throws IOException
   {
      // Reads object records until a false flag, then the counted class records, passing each to
      // the visitor in file order.
      storage.setPosition(7);
      while(storage.readBoolean()) {
        visitor.visitObject(readNext());
      }

      int classCount = storage.readInt();
      for (int i = 0; i < classCount; i++)
         visitor.visitObject(readNext());
   }
}
