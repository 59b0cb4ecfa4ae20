/*
 * Buffers the references of the current record in a table indexed by reference slot, then writes
 * the whole table as ints when finish is called. Slots can therefore arrive out of order or be
 * skipped, and unset slots come out as -1. finish resets the table for the next record.
 */
package com.zendeno.core.dump.outgoing;

import java.io.IOException;
import java.util.Arrays;

public abstract class IndexWriter extends ObjectArrayWriter {
  /**
   * Grows on demand; -1 marks an empty slot.
   */
  private int[] offsets = new int[1000];
  private int lastRef = -1;
  private int maxRef = -1;

  IndexWriter(OffsetOutgoingFile owner_) throws IOException {
    super(owner_);
    Arrays.fill(offsets, -1);
  }

  @Override
  public void finish() throws IOException {
    if (maxRef > -1) {
      for (int i = 0; i <= maxRef; i++) {
        out.writeInt(offsets[i]);
      }
      Arrays.fill(offsets, 0, maxRef + 1, -1);
      maxRef = -1;
    }
    lastRef = -1;
    super.finish();
  }

  @Override
  public void addReference(int classId, int refId, boolean isBoot) throws IOException {
    // A refId of -1 means the slot just after the highest one seen so far.
    if (refId == -1) {
      refId = ++lastRef;
    }
    else {
      lastRef = Math.max(lastRef, refId);
    }

    if (refId >= offsets.length) {
      // The table at least doubles; e.g. length 1000 and refId 2500 give a new length of 2510.
      int[] newOffsets = new int[Math.max(offsets.length * 2, refId + 10)];
      Arrays.fill(newOffsets, -1);
      System.arraycopy(offsets, 0, newOffsets, 0, offsets.length);
      offsets = newOffsets;
    }

    // A classId of -1 clears the slot without raising maxRef, so a cleared slot at the end is left
    // out of the output.
    if (classId == -1) {
      offsets[refId] = -1;
    }
    else {
      maxRef = Math.max(maxRef, refId);
      // flagged references are stored as -5 - id
      offsets[refId] = isBoot ? -5 - classId : classId;
    }
  }
}
