/*
 * Summarizes one snapshot's objects by retained size, and selects objects whose retained size
 * falls in given ranges. Both methods walk the snapshot's id cursor, load each object through the
 * shared reader and report percent progress after every object. buildHistogram returns (size,
 * count) pairs, either one per distinct size or one per fixed-width group when the snapshot is
 * large. filterObjects fills a fresh snapshot that is registered with the reader.
 */
package com.zendeno.core.heap.walk;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.message.ClassListRequest;
import com.zendeno.core.comm.reply.IndexedListResponse;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.IntPair;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.ReferenceSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class HistogramBuilder
{
   /**
    * Snapshot size above which sizes are counted in this many fixed-width groups instead of one
    * entry per distinct size; it is also the length of the group count array.
    */
   private static final int MAX_DIRECT_BUCKETS = 10000;

   private AbstractHeapReader session;

   public HistogramBuilder(AbstractHeapReader session)
   {
      this.session = session;
   }

   public IndexedListResponse buildHistogram(int snapshotId) throws IOException
   {
      ReferenceSet snapshot = session.getSnapshotAt(snapshotId);
      List<IntPair> ret = new ArrayList<IntPair>();
      // The first pair is always (0, object count), so callers get the total ahead of the
      // histogram rows.
      ret.add(new IntPair(0, snapshot.size()));

      int size = snapshot.size();
      long progress = 0;

      int groupSize;
      // A snapshot of exactly MAX_DIRECT_BUCKETS objects or fewer takes the ungrouped path below.
      if (snapshot.size() > MAX_DIRECT_BUCKETS)
      {
         // Grouped by size
         groupSize = (snapshot.getMaxId() - snapshot.getMinId()) / MAX_DIRECT_BUCKETS + 1;
         int[] groups = new int[MAX_DIRECT_BUCKETS];

         LongIterator ith = snapshot.cursor();
         while (ith.hasNext())
         {
            long objId = ith.next();
            HeapItemDump info = session.loadObject(objId);
            progress++;
            // Progress uses long arithmetic: after 50 of 200 objects it reports 50 * 100 / 200 =
            // 25 percent. The loop body only runs when size is at least one, so the division never
            // sees zero.
            session.reportProgress(ProgressState.COLLECTING_DATA, progress * 100 / size);

            int size_i = info.getRetainedSize();
            // Objects with a retained size of zero or less are left out of the histogram, though
            // they still count toward progress.
            if (size_i > 0)
            {
               int index = (size_i - snapshot.getMinId()) / groupSize + 1;
               groups[index]++;
            }
         }

         // Only non-empty groups are emitted, each keyed by the lower bound of its group, in
         // ascending group order.
         for (int i = 0; i < MAX_DIRECT_BUCKETS; i++)
            if (groups[i] > 0)
               ret.add(new IntPair(snapshot.getMinId() + i * groupSize, groups[i]));
      }
      else
      {
         // Ungrouped
         groupSize = 0;
         // Keys are retained sizes and the tree map keeps them ascending, so the output rows come
         // out sorted by size; Counter is a mutable box, so an existing count is bumped in place
         // without a second put.
         SortedMap<Integer, Counter> data = new TreeMap<Integer, Counter>();
         LongIterator ith = snapshot.cursor();
         while (ith.hasNext())
         {
            long objId = ith.next();
            HeapItemDump info = session.loadObject(objId);
            progress++;
            session.reportProgress(ProgressState.COLLECTING_DATA, progress * 100 / size);

            int size_i = info.getRetainedSize();
            if (size_i > 0)
            {
               Counter c = data.get(_Integer.valueOf(size_i));
               if (c == null)
               {
                  c = new Counter(1L);
                  data.put(_Integer.valueOf(size_i), c);
               }
               else
                  c.count++;
            }
         }

         // Counts are narrowed to int for the pair; each comes from at most size objects, which is
         // an int, so it fits.
         for (Map.Entry<Integer, Counter> cme : data.entrySet())
            ret.add(new IntPair(cme.getKey().intValue(), (int) (cme.getValue()).count));
      }

      // A group size of 0 tells the receiver that the pairs hold exact sizes; a positive value
      // gives the width of each grouped range.
      return new IndexedListResponse(ret, groupSize);
   }

   public ReferenceSet filterObjects(ClassListRequest message)
                  throws IOException
   {
      // The result set is created through the reader, so it becomes a registered snapshot of its
      // own; it starts empty and is returned even if nothing matches.
      ReferenceSet result = session.addSnapshot(false);

      ReferenceSet snapshot = session.getSnapshotAt(message.getSnapshotIndex());
      int size = snapshot.size();
      long progress = 0;

      LongIterator ith = snapshot.cursor();
      while (ith.hasNext())
      {
         long objId = ith.next();
         HeapItemDump info = session.loadObject(objId);
         progress++;
         session.reportProgress(ProgressState.CREATING_DATA_SET, progress * 100 / size);
         int size_i = info.getRetainedSize();

         // Each pair is an inclusive range from first to second; an object is added once for every
         // range it falls in, so overlapping ranges reach add more than once.
         for (IntPair ip : message.getClasses())
            if (size_i >= ip.getFirst() && size_i <= ip.getSecond()) {
              result.add(info);
            }
      }

      return result;
   }
}
