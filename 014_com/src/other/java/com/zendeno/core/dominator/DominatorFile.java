/*
 * Reads the dominator data file through a DataReader, using an offsets array that maps each object
 * id to the start of its record. The public constructor opens dominator.dat in the analysis
 * directory and loads offsets from dominator.off; save writes them back there. Each record holds
 * the dominator id, a count and that many dominated ids, so readDominator takes the first int and
 * readDominated skips it.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.array.memory.IntResultArray;

import java.io.File;
import java.io.IOException;

public class DominatorFile {
   private DataReader reader;
   private HeapAnalysis snapshot;
   private IntResultArray offsets;
   public static final String DATA_FILE = "dominator.dat";
   public static final String OFFSET_FILE = "dominator.off";

   DominatorFile(HeapAnalysis snapshot, File dataFile, IntResultArray offsets) throws IOException {
      this.snapshot = snapshot;
      this.offsets = offsets;
      this.reader = DataReader.open(dataFile, snapshot);
      // The reader is set to the snapshot's version and flags before any read.
      this.reader.init(snapshot.getVersion(), snapshot.getFlags());
   }

   public DominatorFile(HeapAnalysis snapshot) throws IOException {
      this(snapshot, new File(snapshot.getAnalysisDir(), "dominator.dat"), createOffsets(snapshot));
      this.offsets.loadFrom(new File(snapshot.getAnalysisDir(), "dominator.off"));
   }

   public void save() throws IOException {
      this.offsets.saveTo(new File(this.snapshot.getAnalysisDir(), "dominator.off"));
   }

   static IntResultArray createOffsets(HeapAnalysis snapshot) {
      return IntResultArray.sized(0, snapshot.getNextId(), snapshot.getHeapSizeDelta(), 4);
   }

   public int readDominator(int id) throws IOException {
      long offset = this.offsets.getOffset(id);
      return this.reader.readIntAt(offset);
   }

   public int[] readDominated(int id) throws IOException {
      long off = 0L;
      // -1 has no offset entry and maps to offset 0, the first record.
      if (id != -1) {
         off = this.offsets.getOffset(id);
      }

      // + 4 skips the dominator int at the start of the record.
      this.reader.seek(off + 4L);
      int count = this.reader.readInt();
      int[] result = new int[count];

      for(int i = 0; i < count; ++i) {
         result[i] = this.reader.readInt();
      }

      return result;
   }

   /**
    * Fields are nulled after closing, so a second close does nothing.
    */
   public void close() {
      if (this.offsets != null) {
         this.offsets.close();
         this.offsets = null;
      }

      if (this.reader != null) {
         this.reader.close();
         this.reader = null;
      }

   }
}
