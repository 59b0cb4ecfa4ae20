/*
 * Writes the dominator data file and records where each object's entry begins. For each index i
 * from 1, it gathers every domTree value whose paired nodes key equals domTree[i] + 2. It then
 * writes little-endian ints: nodes[i] - 2, the count and the gathered values, storing the stream
 * position in offsetTable under domTree[i]. DominatorFile reads this layout back, with
 * readDominator taking the first int and readDominated skipping it. If progress reporting throws
 * ComputationException, the partial file is deleted and the exception rethrown.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.memory.LittleEndianOutput;
import com.zendeno.core.array.memory.ArraySorts;
import com.zendeno.core.array.memory.IntArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.array.memory.LongStore;
import com.zendeno.core.comm.ComputationException;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DominatorWriter {
   public static void write(ProgressReporter progress, File outputFile, IntResultArray offsetTable, IntArray nodes, IntArray domTree, IntResultArray outputOffsets) throws IOException {
      CountingOutputStream out = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
      DataOutput output = LittleEndianOutput.create(out);

      try {
         long size = domTree.getLength();

         // Index 0 is skipped; the first record starts at stream position 0, which is where
         // DominatorFile.readDominated(-1) reads.
         for(int i = 1; (long)i < size; ++i) {
            progress.progress((long)i * 100L / size);
            // Only the first record's list is ordered, by each value's offset in outputOffsets;
            // the rest keep array order.
            if (i == 1) {
               try (IntArray slice = dominatedValues(domTree, nodes, domTree.getInt(i))) {
                  try (LongStore data = new LongStore(slice.getLength())) {
                     for(int index = 0; index < slice.getLength(); ++index) {
                        data.set(index, outputOffsets.getOffset(slice.getInt(index)));
                     }

                     ArraySorts.sortIndices(data, slice);
                  }

                  int node = domTree.getInt(i);
                  // Negative ids get no offset entry, though their record is still written.
                  if (node >= 0) {
                     offsetTable.setOffset(node, out.getPosition());
                  }

                  output.writeInt(nodes.getInt(i) - 2);
                  output.writeInt((int)slice.getLength());

                  for(int j = 0; j < slice.getLength(); ++j) {
                     output.writeInt(slice.getInt(j));
                  }
               }
            } else {
               int node = domTree.getInt(i);
               DominatorWriter.Slice slice = dominatedSlice(domTree, nodes, domTree.getInt(i));
               if (node >= 0) {
                  offsetTable.setOffset(node, out.getPosition());
               }

               output.writeInt(nodes.getInt(i) - 2);
               int sSize = slice.size();
               output.writeInt(sSize);

               for(int j = 0; j < sSize; ++j) {
                  output.writeInt(slice.get(j));
               }
            }
         }

         out.close();
      } catch (ComputationException e) {
         try {
            out.close();
         } catch (IOException ex) {
         }

         // Deletion is retried once after 200 ms before falling back to deleteOnExit.
         if (!outputFile.delete()) {
            try {
               Thread.sleep(200L);
            } catch (InterruptedException ex) {
               e.printStackTrace();
            }

            if (!outputFile.delete()) {
               outputFile.deleteOnExit();
            }
         }

         throw e;
      }
   }

   /**
    * Returns the values whose keys equal key + 2 as a view; the search hit is widened left (never
    * below index 1) and right. Example: keys 5,5,5 at indices 3 to 5 with a hit at 4 give start 3
    * and end 6.
    */
   private static IntArray dominatedValues(IntArray values, IntArray keys, int key) {
      key += 2;
      int end = (int)ArraySorts.search(keys, key);
      if (end < 0) {
         return new IntArray(0L);
      } else {
         int start;
         for(start = end; start > 1 && keys.getInt(start - 1) == key; --start) {
         }

         while(end < keys.getLength() && keys.getInt(end) == key) {
            ++end;
         }

         return (IntArray)values.createView(start, end);
      }
   }

   /**
    * Same range lookup as dominatedValues, but returns a Slice rather than a closable view; a
    * missing key gives an empty slice.
    */
   private static DominatorWriter.Slice dominatedSlice(IntArray values, IntArray keys, int key) {
      key += 2;
      int end = (int)ArraySorts.search(keys, key);
      if (end < 0) {
         return new DominatorWriter.Slice(values, 0, 0);
      } else {
         int start;
         for(start = end; start > 1 && keys.getInt(start - 1) == key; --start) {
         }

         while(end < keys.getLength() && keys.getInt(end) == key) {
            ++end;
         }

         return new DominatorWriter.Slice(values, start, end);
      }
   }

   /**
    * Index window [from, to) over an IntArray; get(0) reads list[from] and nothing is copied.
    */
   public static class Slice {
      IntArray list;
      int from;
      int to;

      public Slice(IntArray list, int fromIndex, int toIndex) {
         this.list = list;
         this.from = fromIndex;
         this.to = toIndex;
      }

      public int size() {
         return this.to - this.from;
      }

      public int get(int index) {
         return this.list.getInt(this.from + index);
      }
   }
}
