/*
 * Ranks the java.util.HashMap instances in an object set by how crowded their hash buckets are.
 * For each map, buildDistribution locates the table array field and gathers that array's non-empty
 * slots. bucketCollisionPercent then follows each slot's next chain to count entries per bucket.
 * Maps whose total entry count reaches the threshold are added to a ranked builder with the
 * percentage of entries that do not sit first in their bucket.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.protocol.progress.ProgressStep;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.MessageResult;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.outgoing.ObjectRecord;
import com.zendeno.core.outgoing.RecordVisitor;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.ObjectEntry;
import com.zendeno.core.storage.SortedAggregateStats;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.lists.IntArrayParameter;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapDistribution {

  HeapSnapshot heap;

  public HashMapDistribution(HeapSnapshot heap) {
    this.heap = heap;
  }

  public CommandResponse buildDistribution(SortedAggregateStats stats, int threshold) throws IOException {
    // A threshold of 0 is raised to 1, so maps with no entries are always left out. It also keeps
    // the singular "entry" wording in the empty message.
    if (threshold == 0) threshold = 1;

    RankedObjectsBuilder builder = new RankedObjectsBuilder(-1L, heap, true);

    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      ObjectEntry t = heap.recordAt(id);
      if (t.getClassDesc() != null && t.getClassDesc().className().equals("java.util.HashMap")) {
        IntArrayParameter bucketList = new IntArrayParameter();
        // The positions of the "table" and "elementData" fields in the class's field list are
        // compared with the field index that visitFields reports. Either may be -1 when the class
        // has no such field.
        int tableIndex = findFieldIndex(t.getClassDesc(), "table");
        int bucketIndex = findFieldIndex(t.getClassDesc(), "elementData");
        heap.visitFields(id, new RecordVisitor() {
          @Override
          public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
            // Only a non-null table-like field is opened, and its array elements are then visited
            // one level deep.
            if ((index == tableIndex || index == bucketIndex) && value != -1) {
              // collect the non-empty buckets of the table array
              heap.visitFields(value, new RecordVisitor() {
                @Override
                public boolean visitField(int element, int elementIndex, boolean isElementDynamic) throws IOException {
                  // Empty slots arrive as -1 and are dropped, so bucketList holds only the head
                  // node of each occupied bucket.
                  if (element != -1) bucketList.add(element);
                  return true;
                }
              });
              return false;
            }
            return true;
          }
        });
        // A result of -1 means the map is skipped, either because its node class has no next field
        // or because it has too few entries.
        int frequency = bucketCollisionPercent(bucketList, threshold);
        if (frequency > -1) builder.add(id, frequency);
      }
    }

    if (builder.isEmpty()) {
      return new MessageResult("There are no HashMaps with at least " + threshold + (threshold == 1 ? " entry" : " entries") + " in this set.");
    }

    return builder.build("enqueued", "Hash Maps");
  }

  private int bucketCollisionPercent(IntArrayParameter bucketList, int threshold) throws IOException {
    // The next-field position is read from the class of the first bucket head and reused for every
    // bucket of this map. With no buckets, or no class descriptor, the method returns -1 at once.
    final int nextIndex = findNextFieldIndex(bucketList);
    if (nextIndex == -1) return -1;

    int totalCount = 0;
    int enqueued = 0;

    // A one-element array lets the anonymous visitor write back the next node id.
    int[] n = new int[1];
    IdIterator it = bucketList.iterator();
    while (it.hasNext()) {
      n[0] = it.next();
      int queuesize = 0;
      // Each visit first sets n[0] to -1 in visitRecord, and the next field, when met, replaces
      // it. A -1 next value therefore ends the chain walk.
      while (n[0] != -1) {
        heap.visitFields(n[0], new RecordVisitor() {
          @Override
          public boolean visitRecord(ObjectRecord entry) throws IOException {
            n[0] = -1;
            return true;
          }

          @Override
          public boolean visitField(int id, int index, boolean isDynamic) throws IOException {
            if (index == nextIndex) {
              n[0] = id;
              return false;
            }
            return true;
          }
        });
        queuesize++;
      }
      totalCount += queuesize;
      // Every node after the first in a bucket counts as enqueued. For example, buckets with
      // chains of 1 and 3 give totalCount 4 and enqueued 2, so the result is 2 * 100 / 4 = 50.
      enqueued += queuesize - 1;
    }

    // Compares the threshold with the entries summed over all buckets, not with the number of
    // buckets.
    if (totalCount < threshold || totalCount == 0) return -1;

    return enqueued * 100 / totalCount;
  }

  private int findNextFieldIndex(IntArrayParameter bucketList) throws IOException {
    if (bucketList.size() > 0) {
      ObjectRecord t = heap.recordAt(bucketList.get(0));
      if (t != null && t.getClassDesc() != null) {
        return findFieldIndex(t.getClassDesc(), "next");
      }
    }

    return -1;
  }

  /**
   * Linear search by exact field name that returns the list position, or -1 when no field has that
   * name.
   */
  private int findFieldIndex(MethodInfo c, String name) {
    ArrayList<FieldDescriptor> fields = c.fields();
    for (int i = 0; i < fields.size(); i++)
    {
      if (fields.get(i).name().equals(name)) return i;
    }
    return -1;
  }


}
