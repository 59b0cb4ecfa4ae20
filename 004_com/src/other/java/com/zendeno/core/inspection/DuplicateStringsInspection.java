/*
 * Finds java.lang.String instances in a reference set whose contents are equal and reports them as
 * rows of an InspectionResult. A first pass streams each string's array through an Adler32
 * checksum and buckets instances in DuplicateGroup objects by checksum, byte count, coder and
 * written length. At most 500 groups with several instances, largest byte count times instances
 * first, are then read back as text and split by exact content through StringKey. Each text shared
 * by two or more strings becomes a row, and rows are sorted by instance count times length.
 */
package com.zendeno.core.inspection;

import com.zendeno.agent.data.DataSink;
import com.zendeno.agent.util.CheckedOutput;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.Histogram;
import com.zendeno.core.analysis.heap.HeapObject;
import com.zendeno.core.config.progress.ProgressPhase;
import com.zendeno.core.config.results.InspectionResult;
import com.zendeno.core.config.results.Response;
import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapPrimitive;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.primitives.IntList;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.Adler32;

public class DuplicateStringsInspection {
  private AbstractHeapAnalysis analysis;

  public DuplicateStringsInspection(AbstractHeapAnalysis analysis) {
    this.analysis = analysis;
  }

  public Response find(final Histogram referenceSet, final int minStringLen) throws IOException {
    // Array contents are read through the analysis below, so this inspection needs all items kept;
    // otherwise it returns only a message.
    if (!analysis.isKeepingAllItems())
      return new InspectionResult(CoreMessages.getString(
              "heap.dump.set.empty.primitive.data.not.available"));

    // These are field positions in the String class as the string cache reports them, and -1 means
    // the field is absent, which selects the branch below. The value at valueIndex is used as the
    // start offset into the array, and the value at hashIndex as the array's row.
    final int valueIndex = analysis.getStringCache().getOffsetFieldIndex();
    final int hashIndex = analysis.getStringCache().getValueFieldIndex();
    final int countIndex = analysis.getStringCache().getCountFieldIndex();
    final int coderIndex = analysis.getStringCache().getCoderFieldIndex();

    // if we do not even know the string class, we cannot find duplicates
    if (analysis.getStringCache().getValueFieldIndex() == -1)
      return new InspectionResult(CoreMessages.getString("heap.dump.set.empty.did.not." +
              "recognize.string.class"));

    // first phase: parse all strings of interest, read their contents
    // and add them to the groups. We use a DataSink in order to compute a checksum
    // of the characters without allocating an own byte array per string
    final CheckedOutput checkedOut = new CheckedOutput(new NullOutputStream(), new Adler32());
    // The sink writes into the checksummed null stream, so record() gets a checksum of each array
    // without keeping its bytes.
    DataSink dataSink = new DataSink(checkedOut, analysis.getObjectCount());

    // This map collects instances that have the same checksum and first N chars.
    // We use a DuplicateGroup both as the key and the value
    // in order to minimize GC work during the inner loop.
    Map<DuplicateGroup, DuplicateGroup> groups = new HashMap<DuplicateGroup, DuplicateGroup>();
    // A probe key reused for every map lookup; it is never stored in the map itself.
    DuplicateGroup lookupGroup = new DuplicateGroup();

    long count = 0;
    int totalRefs = referenceSet.getIndexCount();
    for (IntIterator iter = referenceSet.indexIterator(); iter.hasNext(); ) {
      // The first pass reports 0 to 50 percent: the 250th of 1000 references gives 250 * 50 / 1000
      // = 12.
      analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
              ++count * 50 / totalRefs);

      int index = iter.next();
      HeapObject object = analysis.readItem(index);

      if (object.getType() != ItemType.INSTANCE || object.getClassDesc() == null || !object.getClassDesc().getName().equals
              ("java.lang.String"))
        continue;

      // This layout has offset and count fields, so only count bytes starting at the stored offset
      // are checksummed, and coder is passed as -1.
      if (countIndex > -1 && valueIndex > -1) {
        // String implementation with count and offset fields
        HeapPrimitive primitive = (HeapPrimitive) analysis.loadItem(index, true);
        int length = ((Integer) primitive.getData().get(countIndex)).intValue();
        if (length >= minStringLen) {
          int charsIndex = ((Integer) primitive.getData().get(valueIndex)).intValue();
          int cacheRow = ((Long) primitive.getData().get(hashIndex)).intValue();
          // -1 means there is no array row to read, and a null read also skips the string.
          if (cacheRow != -1) {
            HeapInstance charsInstance = (HeapInstance) analysis.readItemAt(cacheRow);
            if (charsInstance != null) {
              record(checkedOut, dataSink, groups, lookupGroup, index, length, charsIndex, (byte) -1,
                      charsInstance);
            }
          }
        }
      }
      else {
        // String implementation without count and offset fields, possibly with a coder field
        int cacheRow;
        byte coder;
        // With a coder field, the array row and the coder come from the loaded fields; without
        // one, the string cache maps the index to its array row and coder is -1.
        if (coderIndex > -1) {
          HeapPrimitive primitive = (HeapPrimitive) analysis.loadItem(index, true);
          cacheRow = ((Long) primitive.getData().get(hashIndex)).intValue();
          coder = ((Byte) primitive.getData().get(coderIndex)).byteValue();
        }
        else {
          cacheRow = analysis.getStringCache().getValueArrayId(index);
          coder = -1;
        }
        if (cacheRow != -1) {
          HeapItem item = analysis.readItemAt(cacheRow);
          if (item instanceof HeapInstance) {
            HeapInstance value = (HeapInstance) item;
            // Coder 1 stores two bytes per character, so the length is halved for the
            // minimum-length test (40 bytes count as 20). The full byte length is still what gets
            // recorded.
            int byteCount = coder == 1 ? value.getDataLength() / 2 : value.getDataLength();
            if (byteCount >= minStringLen) {
              record(checkedOut, dataSink, groups, lookupGroup, index, value.getDataLength(), 0, coder, value);
            }
          }
        }
      }
    }

    // sort according to number of bytes that could be freed
    final List<DuplicateGroup> sets = new ArrayList<DuplicateGroup>();
    // A group with a single instance cannot hold duplicates and is dropped.
    for (DuplicateGroup group : groups.values()) {
      if (group.instances.size() > 1)
        sets.add(group);
    }
    groups = null; // allow GC
    Collections.sort(sets);

    // second phase: locate the true duplicates
    int instanceCount = 0;
    long processedCount = 0;
    // Only the first 500 groups are examined. instanceCount totals their instances and is the
    // divisor for the second half of progress; it is used only when at least one group exists.
    for (int i = 0; i < sets.size() && i < 500; i++)
      instanceCount += sets.get(i).instances.size();

    InspectionResult result = new InspectionResult();

    // add total size column
    InspectionResult.ResultColumn[] columns = new InspectionResult.ResultColumn[1];
    columns[0] = new InspectionResult.ResultColumn(CoreMessages.getString("total.size" +
            ".column"), true);
    result.setColumns(columns);
    for (int i = 0; i < sets.size() && i < 500; i++) {
      DuplicateGroup group = sets.get(i);
      if (group.instances.size() > 1) {
        // Equal checksums do not prove equal text, so each group is split again by the strings
        // read back, keyed by text and the truncation limit.
        Map<StringKey, IntList> m = new HashMap<StringKey, IntList>();
        for (IntIterator refs = group.instances.iterator(); refs.hasNext(); ) {
          analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
                  50 + ++processedCount * 50 / instanceCount);
          int ref = refs.next();
          String value = analysis.getStringCache().readString(ref, group.slot, group.kind);
          StringKey key = new StringKey(value, group.wastedBytes());
          IntList l = m.get(key);
          if (l == null) {
            l = new IntList();
            m.put(key, l);
          }
          l.add(ref);
        }
        for (Map.Entry<StringKey, IntList> entry : m.entrySet()) {
          IntList l = entry.getValue();
          if (l.size() > 1) {
            Histogram rs = analysis.createDataset(false);
            for (IntIterator iter = l.iterator(); iter.hasNext(); ) {
              int index = iter.next();
              rs.add(analysis.readItem(index), index);
            }
            InspectionResult.ResultRow row = result.addRow
                    (entry.getKey().describe(), rs);

            // table column value is the number of characters of each string
            int stringLen = entry.getKey().describe().length();
            row.setValue(stringLen);

            // extra column value is the total number of characters
            row.setExtraValue(1L * stringLen * rs.getInstanceCount());
          }
        }
      }
    }

    if (result.getRows().size() == 0)
      result.setEmptyMessage(CoreMessages.getString("heap.dump.set.empty.no.duplicate.strings"));
    // The result is marked truncated when more than 500 groups were found, since only 500 were
    // examined.
    result.setTruncated(sets.size() > 500);

    // sort according to bytes rows
    Collections.sort(result.getRows(), new Comparator<InspectionResult.ResultRow>() {
      public int compare(InspectionResult.ResultRow r1, InspectionResult.ResultRow r2) {
        return Integer.compare(r2.getObjectSet().getCount() * (int) r2.getValue(), r1.getObjectSet().getCount() * (int) r1.getValue());
      }
    });

    result.setColumnHeaders(CoreMessages.getString("duplicate.string.column"),
            CoreMessages.getString("string.length.column"), false);

    return result;
  }

  /**
   * Checksums one array's bytes and adds the string index to the group for that checksum, byte
   * count, coder and written length, creating the group on first sight.
   */
  private void record(CheckedOutput checkedOut, DataSink dataSink, Map<DuplicateGroup, DuplicateGroup> groups,
                      DuplicateGroup lookupGroup, int index, int byteCount, int charsIndex, byte coder,
                      HeapInstance charsInstance) throws IOException {
    // reset the checksum
    checkedOut.reset();

    // read N characters into the sink and determine checksum
    int length = (int) charsInstance.writeData(dataSink, charsIndex, byteCount);
    int checkSum = (int) checkedOut.getChecksum();

    // create a group for the checksum
    lookupGroup = lookupGroup.reuse(checkSum, byteCount, coder, length);
    DuplicateGroup group = groups.get(lookupGroup);
    if (group == null) {
      // A fresh group is stored because lookupGroup is changed on every call; storing the probe
      // would alter a key already in the map.
      group = new DuplicateGroup(checkSum, byteCount, coder, length);
      groups.put(group, group);
    }
    group.addInstance(index);
  }

  /**
   * A candidate set of strings: address holds the checksum, size the requested byte count, kind
   * the coder and slot the written length. Equality and hash cover only these four fields, so the
   * reused probe matches a stored group whatever its instances.
   */
  private static class DuplicateGroup implements Comparable {
    int address;
    int size;
    private int slot;
    IntList instances = new IntList(1);
    byte kind;

    private DuplicateGroup(int address, int size, byte kind, int slot) {
      this.address = address;
      this.size = size;
      this.kind = kind;
      this.slot = slot;
    }

    public DuplicateGroup() {
    }

    public DuplicateGroup reuse(int address, int size, byte kind, int slot) {
      this.address = address;
      this.size = size;
      this.kind = kind;
      this.slot = slot;
      return this;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DuplicateGroup that = (DuplicateGroup) o;
      if (address != that.address) return false;
      if (size != that.size) return false;
      if (kind != that.kind) return false;
      return slot == that.slot;
    }

    @Override
    public int hashCode() {
      int result = address;
      result = 31 * result + size;
      result = 31 * result + (int) kind;
      result = 31 * result + slot;
      return result;
    }

    public void addInstance(int index) {
      instances.add(index);
    }

    /**
     * Orders by size times instance count, largest first: 100 bytes times 3 (300) sorts before 50
     * bytes times 4 (200).
     */
    public int compareWaste(DuplicateGroup other) {
      return other.size * other.instances.size() -
              size * instances.size();
    }

    /**
     * Returns -1 when the written length equals size. Otherwise it returns that length in
     * characters: slot for coder -1 or 0, and half of it for any other coder, so 30 bytes with
     * coder 1 give 15.
     */
    public int wastedBytes() {
      if (slot != size) {
        if (kind == -1 || kind == 0) {
          return slot;
        } else { // two bytes per character
          return slot / 2;
        }
      } else {
        return -1;
      }
    }

    public int compareTo(Object o) {
      return compareWaste((DuplicateGroup) o);
    }
  }

  /**
   * Pairs the exact text with the limit from wastedBytes. The same text with different limits
   * gives different keys, and describe() shows a limit as a "first N chars" prefix.
   */
  private static class StringKey {
    private String text;
    private int limit;

    private StringKey(String text, int limit) {
      this.text = text;
      this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      StringKey stringKey = (StringKey) o;
      if (limit != stringKey.limit) return false;
      if (!Objects.equals(text, stringKey.text)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = text != null ? text.hashCode() : 0;
      result = 31 * result + limit;
      return result;
    }

    public String describe() {
      if (limit == -1)
        return text;
      else
        return "first " + limit + " chars of \"" + text + "\"";
    }
  }
}
