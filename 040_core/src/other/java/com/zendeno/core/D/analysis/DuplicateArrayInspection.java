/*
 * Finds arrays of one requested type whose contents are identical. The first pass streams each
 * qualifying array through an Adler32 checksum that discards the bytes, and buckets the arrays by
 * checksum and length in ArrayGroup keys. Groups with at least two members are sorted by estimated
 * waste. The second pass fully serializes each array in the top 500 groups to bytes, and splits
 * each group by exact content using ArrayGroupKey. Every content bucket with two or more arrays
 * becomes one labelled result. The first pass drives progress from 0 to 50 and the second from 50
 * to 100.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.io.ChecksumStream;
import com.zendeno.core.util.io.NullOutputStream;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.commands.heap.inspections.SizedTypeRequest;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.SnapshotWriter;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap.FieldType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayInspection {
  private HeapAnalysis snapshot;

  public DuplicateArrayInspection(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  // Arrays are first grouped by checksum and size; within each group the full contents are compared.
  public AgentCommand findDuplicateArrays(SortedNodeList objects, SizedTypeRequest request)
          throws IOException {
    HeapObjectType type = request.getType();
    int minSize = request.getMinSize();

    // For snapshots that are not eager, only object arrays can be checked; primitive array types
    // are refused.
    if (!snapshot.isEager() && type != HeapObjectType.OBJECT_ARRAY) {
      return new InspectionMessage("Primitive data is not available for this heap dump.");
    }

    // The checksum stream sends its output to a null stream, so writing an array costs only the
    // Adler32 update.
    ChecksumStream checksum = new ChecksumStream(new NullOutputStream(), new Adler32());
    SnapshotWriter checksumWriter = new SnapshotWriter(checksum, snapshot.getVersion());

    Map<ArrayGroup, ArrayGroup> groups = new HashMap<ArrayGroup, ArrayGroup>();
    // A single mutable probe is reused for the map lookups. A new ArrayGroup is stored only on a
    // miss, because the probe changes on the next iteration.
    ArrayGroup probe = new ArrayGroup();

    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 50 / count);

      int objId = (int) it.next();
      HeapEntry entry = snapshot.getEntry(objId);

      // Skips entries whose array type differs from the requested one, or whose instance count is
      // below minSize.
      if (entry.getType() != FieldType.fromArrayTypeId(type.getCode()) || entry.getInstanceCount() < minSize) {
        continue;
      }

      ArrayDump dump = (ArrayDump) snapshot.getRetainedRefs(objId, null);

      // The checksum is reset before each array, so every sum covers exactly one array.
      checksum.resetChecksum();
      dump.readSlot(checksumWriter, 0, Long.MAX_VALUE);

      // The checksum is narrowed to int. Different arrays with the same sum and length can share a
      // group; the byte comparison in the second pass separates them.
      int sum = (int) checksum.getChecksum();
      ArrayGroup group = (ArrayGroup) groups.get(probe.reset(sum, dump.getInstanceCount()));
      if (group == null) {
        group = new ArrayGroup(sum, dump.getInstanceCount());
        groups.put(group, group);
      }

      group.add(objId);
    }

    List<ArrayGroup> list = new ArrayList<ArrayGroup>();

    for (ArrayGroup group : groups.values()) {
      // A group with one member cannot contain duplicates.
      if (group.ids.size() > 1) {
        list.add(group);
      }
    }

    // Sorts by size times member count, largest first. For example, 10 arrays of length 50 (500)
    // come before 3 arrays of length 100 (300).
    Collections.sort(list);

    // total counts the members of at most the first 500 groups, matching the second loop, and
    // serves as the progress denominator for that loop.
    int total = 0;
    for (int i = 0; i < list.size() && i < 500; i++) {
      ArrayGroup group = (ArrayGroup) list.get(i);

      total += group.ids.size();
    }

    InspectionMessage message = new InspectionMessage();
    long done1 = 0;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    SnapshotWriter streamWriter = new SnapshotWriter(stream, snapshot.getVersion());

    for (int g = 0; g < list.size() && g < 500; g++) {
      ArrayGroup group = (ArrayGroup) list.get(g);

      if (group.ids.size() > 1) {
        HashMap<ArrayGroupKey, IdSet> byKey = new HashMap<ArrayGroupKey, IdSet>();

        for (IntIterator cursor = group.ids.openCursor(); cursor.hasNext();) {
          snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done1 += 1) * 50 / total + 50);

          int objId = cursor.next();
          ArrayDump dump = (ArrayDump) snapshot.getRetainedRefs(objId, null);

          // The buffer is reset so that toByteArray holds only the current array's serialized
          // data.
          stream.reset();
          dump.readSlot(streamWriter, 0, Long.MAX_VALUE);
          dump.setValueMap(snapshot.getObjectMapValues());

          // The label does not take part in equals or hashCode. Arrays with equal bytes and the
          // same truncation flag therefore share a bucket, and the label of the first key stored
          // in the map is the one used.
          ArrayGroupKey key = new ArrayGroupKey(stream.toByteArray(), dump.isLargeArray(),
                  new StringBuffer().append(dump.isLargeArray() ? "first 10000 entries of " : "").append(dump.getTypeName()).append(" with size ").append(dump.getInstanceCount()).toString());
          IdSet bucket = (IdSet) byKey.get(key);
          if (bucket == null) {
            bucket = new IdSet();
            byKey.put(key, bucket);
          }
          bucket.add(objId);
        }

        for (Map.Entry<ArrayGroupKey, IdSet> entry : byKey.entrySet()) {
          IdSet value = entry.getValue();
          if (value.size() > 1) {
            SortedNodeList result = snapshot.newSnapshotRefs(false);
            for (IntIterator c1 = value.openCursor(); c1.hasNext();) {
              int objId = c1.next();
              result.add(snapshot.getEntry(objId), objId);
            }

            message.addResult(((ArrayGroupKey) entry.getKey()).label, result);
          }
        }
      }
    }

    if (message.getResults().size() == 0) {
      message.setMessage("No duplicate " + type.getDisplayName() + " with minimum size " + minSize + " in this set.");
    }

    // Marks the result as truncated when there were more than 500 candidate groups, because only
    // the first 500 were compared in full.
    message.setTruncated(list.size() > 500);
    Collections.sort(message.getResults(), InspectionMessage.RESULT_ORDER);
    message.setTitle("Duplicate Arrays");
    return message;
  }

  /**
   * A map key for the first pass. Equality and hash use only checksum and size, never ids, so the
   * reset probe matches a stored group with the same values.
   */
  private static class ArrayGroup implements Comparable {
    int checksum;
    int size;
    IdSet ids = new IdSet(1);

    private ArrayGroup(int checksum, int size) {
      this.checksum = checksum;
      this.size = size;
    }

    public ArrayGroup() {
    }

    public ArrayGroup reset(int checksum, int size) {
      this.checksum = checksum;
      this.size = size;
      return this;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ArrayGroup that = (ArrayGroup) o;

      if (checksum != that.checksum) return false;
      if (size != that.size) return false;

      return true;
    }

    public int hashCode() {
      int result = checksum;
      result = 31 * result + size;
      return result;
    }

    public void add(int id) {
      ids.add(id);
    }

    /**
     * The result is positive when the other group has the larger size times member count, so an
     * ascending sort puts the group with the most duplicated elements first.
     */
    public int compareWaste(ArrayGroup other) {
      return other.size * other.ids.size() - size * ids.size();
    }

    public int compareTo(Object o) {
      return compareWaste((ArrayGroup) o);
    }
  }

  /**
   * A key for exact-content matching. Equality uses the full byte array and the truncation flag.
   * The label is carried only for display.
   */
  private static class ArrayGroupKey {
    private byte[] data;
    private boolean truncated;
    String label;

    private ArrayGroupKey(byte[] data, boolean truncated, String label) {
      this.data = data;
      this.truncated = truncated;
      this.label = label;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ArrayGroupKey that = (ArrayGroupKey) o;

      if (truncated != that.truncated) return false;
      if (!Arrays.equals(data, that.data)) return false;

      return true;
    }

    public int hashCode() {
      int result = data != null ? Arrays.hashCode(data) : 0;
      result = 31 * result + (truncated ? 1 : 0);
      return result;
    }
  }
}
