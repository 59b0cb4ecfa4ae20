/*
 * Finds java.lang.String instances in a node set that hold the same characters. The first pass
 * streams the characters of each String of at least minSize through a SnapshotWriter into an
 * Adler32 sink that discards its output. It groups the Strings by checksum, count and number of
 * copied characters. The second pass takes at most the 500 heaviest groups that have more than one
 * member. It reads their real characters and regroups them by exact content, giving one section
 * per set of identical Strings. Progress runs from 0 to 50 over the first pass and from 50 to 100
 * over the second.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.SnapshotWriter;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.InstanceDump;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.io.ChecksumStream;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateStrings {

  private HeapAnalysis dump;

  public DuplicateStrings(final HeapAnalysis dump) {
    this.dump = dump;
  }

  public AgentCommand findDuplicateStrings(final SortedNodeList allocationTree, final int minSize) throws IOException {
    if (!dump.isEager()) {
      return new InspectionMessage(
          "Primitive data is not available for this heap dump.");
    }
    // string contents are grouped by a checksum of the copied characters first
    ChecksumStream sink = new ChecksumStream(new NullOutputStream(), new Adler32());
    // readSlot copies characters through this writer, so they reach the checksum sink.
    SnapshotWriter w = new SnapshotWriter(sink, dump.getVersion());
    final HashMap<StringGroup, StringGroup> map = new HashMap<StringGroup, StringGroup>();
    // A reusable probe key, so a map lookup allocates nothing. Only a key that is not found yet
    // gets its own StringGroup.
    StringGroup s = new StringGroup();
    long i = 0;
    // These field indexes stay -1 until a String class is seen. findFieldIndex then resolves them
    // once and returns the cached value after that.
    int countIndex = -1;
    int offsetindex = -1;
    int valueIndex = -1;
    int totalObjects = allocationTree.size();
    IntIterator it = allocationTree.openCursor();
    while (it.hasNext()) {
      dump.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++i) * 50 / totalObjects);
      int cacheId = (int) it.next();
      final HeapEntry entry = dump.getEntry(cacheId);
      if (entry.getType() == FieldType.OBJECT && entry.getClassDesc() != null) {
        if (entry.getClassDesc().getName().equals("java.lang.String")) {
          countIndex = findFieldIndex(countIndex, entry.getClassDesc(), "count");
          offsetindex = findFieldIndex(offsetindex, entry.getClassDesc(), "offset");
          valueIndex = findFieldIndex(valueIndex, entry.getClassDesc(), "value");
          // Strings are examined only when all three fields exist in the class.
          if (countIndex > -1 && offsetindex > -1 && valueIndex > -1) {
            InstanceDump ii = (InstanceDump) dump.createObject(cacheId);
            int count = ((Integer) ii.getData().get(countIndex)).intValue();
            if (count >= minSize) {
              int offset = ((Integer) ii.getData().get(offsetindex)).intValue();
              int arrayCacheId = ((Long) ii.getData().get(valueIndex)).intValue();
              // An id of -1 means the String has no value array to read.
              if (arrayCacheId != -1) {
                ArrayDump array = (ArrayDump) dump.getRetainedRefs(arrayCacheId, null);
                sink.resetChecksum();
                // Gives the number of characters actually copied. This can be fewer than count,
                // because readSlot caps non-reference arrays at 10000 elements.
                int length = (int) array.readSlot(w, offset, count);
                int checksum = (int) sink.getChecksum();
                StringGroup s1 = map.get(s.reset(checksum, count, length));
                if (s1 == null) {
                  // The argument order stores count in the length field and the copied count in
                  // charCount.
                  s1 = new StringGroup(checksum, count, length);
                  map.put(s1, s1);
                }
                s1.addId(cacheId);
              }
            }
          }
        }
      }
    }
    // Only groups with at least two Strings can hold duplicates.
    final List list = new ArrayList();
    for (StringGroup g : map.values()) {
      if (g.objectIds.size() > 1) {
        list.add(g);
      }
    }
    Object dummy = null;
    // Heaviest groups come first, so the 500-group limit keeps the largest weights.
    Collections.sort(list);
    totalObjects = 0;
    i = 0;
    // totalObjects is recounted over the groups that will be processed, so second-pass progress
    // ends at 100.
    for (int j = 0; j < list.size() && j < 500; j++) {
      totalObjects += ((StringGroup) list.get(j)).objectIds.size();
    }
    final InspectionMessage result = new InspectionMessage();
    for (int j = 0; j < list.size() && j < 500; j++) {
      StringGroup g = (StringGroup) list.get(j);
      if (g.objectIds.size() > 1) {
        // Different contents can share a checksum, so each group is split again by its real
        // characters.
        final HashMap<StringKey, IdSet> map2 = new HashMap<StringKey, IdSet>();
        IntIterator it2 = g.objectIds.cursor();
        while (it2.hasNext()) {
          dump.notifyProgressLong(ProgressState.CREATING_DATA_SET, 50 + (++i) * 50 / totalObjects);
          int cacheId = it2.next();
          InstanceDump ii = (InstanceDump) dump.createObject(cacheId);
          int offset = ((Integer) ii.getData().get(offsetindex)).intValue();
          int arrayCacheId = ((Long) ii.getData().get(valueIndex)).intValue();
          ArrayDump array = (ArrayDump) dump.getRetainedRefs(arrayCacheId, null);
          // Only the copied character count is read, so capped Strings are compared by their
          // prefix.
          String value = new String(array.readChars(offset, StringGroup.getCharCount(g)));
          StringKey key = new StringKey(value,
              StringGroup.getCharCount(g) != g.length ? StringGroup.getCharCount(g) : -1);
          IdSet content = map2.get(key);
          if (content == null) {
            content = new IdSet();
            map2.put(key, content);
          }
          content.add(cacheId);
        }
        for (Map.Entry<StringKey, IdSet> e : map2.entrySet()) {
          IdSet c = e.getValue();
          if (c.size() > 1) {
            // Each set of two or more identical Strings becomes its own node list under a section.
            SortedNodeList subAllocTree = dump.newSnapshotRefs(false);
            IntIterator subIt = c.cursor();
            while (subIt.hasNext()) {
              int cacheId = subIt.next();
              HeapEntry entry = dump.getEntry(cacheId);
              subAllocTree.add(entry, cacheId);
            }
            result.addSection(e.getKey().describe(), subAllocTree);
          }
        }
      }
    }
    if (result.getSections().size() == 0) {
      result.setMessage("No duplicate Strings in this set.");
    }
    // Groups past the first 500 were not examined, and the result says so.
    result.setTruncated(list.size() > 500);
    // largest product of row count and label length first
    Collections.sort(result.getSections(), new Comparator() {

      // The weight is the row count times the label length. For example, 3 rows with a
      // 10-character label weigh 30 and sort before 2 rows with a 12-character label, which weigh
      // 24.
      public int compareRows(InspectionMessage.Section a, InspectionMessage.Section b) {
        return b.getRows().getTotalCount() * b.getLabel().length() - a.getRows().getTotalCount() * a.getLabel().length();
      }

      public int compare(Object o, Object o1) {
        return compareRows((InspectionMessage.Section) o, (InspectionMessage.Section) o1);
      }
    });
    result.setTitle("Duplicate String");
    return result;
  }

  /**
   * Returns the cached index unless it is -1. In that case it searches getAllFields for the first
   * field with this name, and keeps -1 if there is none, so a later String tries again.
   */
  private static int findFieldIndex(int field, ClassInfo type, String name) {
    if (field == -1) {
      final ArrayList fields = type.getAllFields();
      for (int i = 0; i < fields.size(); i++) {
        if (((FieldInfo) fields.get(i)).getName().equals(name)) {
          field = i;
          break;
        }
      }
    }
    return field;
  }

  /**
   * The map key for the first pass: the address field holds the checksum. equals and hashCode use
   * only the three int fields, so adding ids never changes a group's hash.
   */
  private static class StringGroup implements Comparable {

    int address;
    int length;
    IdSet objectIds = new IdSet(1);
    private int charCount;

    private StringGroup(int address, int length, int charCount) {
      this.address = address;
      this.length = length;
      this.charCount = charCount;
    }

    public StringGroup() {
    }

    /**
     * Mutates this instance and returns it, so the shared probe can look up groups. Groups stored
     * in the map come from the constructor instead.
     */
    public StringGroup reset(int address, int length, int charCount) {
      this.address = address;
      this.length = length;
      this.charCount = charCount;
      return this;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      StringGroup that = (StringGroup) o;
      if (address != that.address) {
        return false;
      }
      if (length != that.length) {
        return false;
      }
      if (charCount != that.charCount) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      int result = address;
      result = 31 * result + length;
      result = 31 * result + charCount;
      return result;
    }

    public void addId(int cacheId) {
      objectIds.add(cacheId);
    }

    /**
     * Positive when the other group weighs more. With 10 characters times 3 ids = 30 against 20
     * times 1 = 20, the first group sorts earlier.
     */
    public int compareWeight(StringGroup other) {
      int theirWeight = other.length * other.objectIds.size();
      int myWeight = length * objectIds.size();
      return theirWeight - myWeight;
    }

    /**
     * Orders groups by descending weight, the string length times the number
     * of objects.
     */
    public int compareTo(Object o) {
      return compareWeight((StringGroup) o);
    }

    static int getCharCount(StringGroup g) {
      return g.charCount;
    }
  }

  /**
   * The second-pass key: the exact characters read, plus the prefix length, or -1 for a complete
   * String.
   */
  private static class StringKey {

    private String value;
    private int charCount;

    private StringKey(String value, int charCount) {
      this.value = value;
      this.charCount = charCount;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      StringKey key = (StringKey) o;
      if (charCount != key.charCount) {
        return false;
      }
      if (value != null ? !value.equals(key.value) : key.value != null) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      int result = value != null ? value.hashCode() : 0;
      result = 31 * result + charCount;
      return result;
    }

    /**
     * Truncated keys are labelled as a prefix, so the section does not claim the whole String.
     */
    public String describe() {
      if (charCount == -1) {
        return value;
      } else {
        return "first " + charCount + " chars of \"" + value + "\"";
      }
    }
  }

}
