/*
 * Assigns each object an id within a range reserved for its kind, and owns one outgoing file per
 * kind. The caller runs add for every item, then prepare, then nextIndex for each item. open gives
 * each file its start id and count, finish completes every writer, save stores counter overflow
 * and release closes the files. read and write persist only the total and the per-kind counts.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.analysis.HeapAnalysis;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/*
 * Groups heap objects by kind. Ids are assigned contiguously per kind and each kind has its own outgoing file.
 */
public class TypeIndex {
  private final static HeapObjectType[] KINDS = HeapObjectType.values();
  private long count;
  /**
   * Per-kind counts, kept in the order of HeapObjectType.values().
   */
  private final int[] counts = new int[KINDS.length];
  /**
   * After prepare, holds the next id to hand out for each kind; write does not persist it.
   */
  private final transient int[] offsets = new int[KINDS.length];
  private final OutgoingFile[] writers = new OutgoingFile[KINDS.length];

  /*
   * Counts an item by kind. All adds must be called before {@link #prepare} and any {@link #nextIndex} call.
   */
  public void add(BaseTreeModel item) {
    count++;

    counts[item.getKind().ordinal()]++;
  }

  public void prepare() {
    // The total must fit an int with a small margin, since ids and size() are ints.
    if (count > Integer.MAX_VALUE - 7) {
      throw new RuntimeException("Instance count " + count + " is too large. Please report this incident to support@profiler-vendor.example");
    }

    // Prefix sums: counts 3, 0 and 5 give start ids 0, 3 and 3.
    for (int i = 0, offset = 0; i < counts.length; i++) {
      offsets[i] = offset;
      offset += counts[i];
    }
  }

  public int size() {
    return (int) count;
  }

  public int nextIndex(BaseTreeModel item) {
    // The post-increment hands out consecutive ids; once a kind is used up, its entry equals the
    // next kind's start.
    int id = offsets[item.getKind().ordinal()]++;
    return id;
  }

  public HeapObjectType kindAt(int id) {
    if (id == -1) {
      return null;
    }

    // Walks the cumulative counts: with counts 3, 0 and 5, id 4 stops at total 8 in the third
    // kind, and any id of 8 or more throws.
    int total = 0;
    for (int i = 0; i < counts.length; i++) {
      total += counts[i];
      if (total > id) {
        return KINDS[i];
      }
    }
    throw new IllegalArgumentException("index too large: " + id + ", " + total);
  }

  public OutgoingFile writerAt(int id) {
    HeapObjectType kind = kindAt(id);
    if (kind != null) {
      return writers[kind.ordinal()];
    }
    else {
      return null;
    }
  }

  public void open(File parent, HeapAnalysis dumpConfig) throws IOException {
    for (int offset = 0, i = 0; i < KINDS.length; i++) {
      HeapObjectType kind = KINDS[i];
      OutgoingFile file;
      // Fixed-size kinds use the stride-based base file; all other kinds need the offset table of
      // OffsetOutgoingFile.
      if (kind.isFixedSize()) {
        file = new OutgoingFile(kind, parent, dumpConfig);
      }
      else {
        file = new OffsetOutgoingFile(kind, parent, dumpConfig);
      }
      // Start ids are summed the same way as in prepare, so kindAt and writerAt agree with the ids
      // that nextIndex handed out.
      file.open(offset, counts[i]);
      offset += counts[i];
      writers[kind.ordinal()] = file;
    }
  }

  public void finish() throws IOException {
    for (OutgoingFile writer : writers) {
      // open must have filled every slot, and each file must be in writing mode, because
      // updateLength calls its writer.
      writer.updateLength();
    }
  }

  public void release() {
    for (OutgoingFile file : writers) {
      if (file != null) file.close();
    }
  }

  public void read(DataInput dataInput) throws IOException {
    // Only the counts are restored; prepare must run again before nextIndex.
    count = dataInput.readInt();
    for (int i = 0; i < counts.length; i++) {
      counts[i] = dataInput.readInt();
    }
  }

  public void write(DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(size());
    for (int count : counts) {
      dataOutput.writeInt(count);
    }
  }

  public void save(File parent) throws IOException {
    for (OutgoingFile file : writers) {
      file.saveOrig();
    }
  }
}
