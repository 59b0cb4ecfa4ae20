/*
 * Outgoing file for kinds whose records vary in length because their references follow each
 * record. A per-id table of start offsets replaces the fixed-stride arithmetic of the base class;
 * it is loaded from its own file when that file exists and saved by saveOrig. The number of
 * reference ints for an id comes from the gap to the next record. createWriter chooses the writer
 * by kind, and visitEntries turns the reference ints back into visitor calls.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.array.memory.IntResultArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OffsetOutgoingFile extends OutgoingFile {
  IntResultArray offsets;

  public OffsetOutgoingFile(HeapObjectType kind_, File directory_, HeapAnalysis dumpConfig_) {
    super(kind_, directory_, dumpConfig_);
  }

  @Override
  public void open(int offset, int count_) throws IOException {
    // The table must exist before super.open, which may create a writer whose writes record
    // offsets into it.
    offsets = IntResultArray.create(offset, count_, 4);
    File df = offsetsFile();
    if (df != null && df.isFile()) offsets.load(df);
    super.open(offset, count_);
  }

  protected File offsetsFile() {
    return new File(directory, "outgoing.off" + kind.ordinal());
  }

  @Override
  public void close() {
    super.close();
    offsets.close();
  }

  @Override
  protected void createWriter() throws IOException {
    if (kind == HeapObjectType.OBJECT_ARRAY) {
      writer = new ObjectArrayWriter(this);
    }
    else if (kind == HeapObjectType.CLASS) {
      writer = new ClassFilterWriter(this);
    }
    else {
      writer = new PaddedWriter(this);
    }
  }

  @Override
  public void saveOrig() throws IOException {
    super.saveOrig();
    offsets.save(offsetsFile());
  }

  @Override
  protected int extraOffset(int arraySize, long m) {
    // The reference count is the bytes between this record's end and the next record's start,
    // counted in ints; e.g. start 100, next start 136 and recordSize 16 give (136 - 100 - 16) / 4
    // = 5.
    return (int) ((endOffsetOf(arraySize) - m - recordSize) / 4);
  }

  @Override
  public int countBefore(int classId) {
    if (classId == -1) return 0;
    // Gives the number of references stored for the id; an id of -1 gives 0.
    return extraOffset(classId, offsetFor(classId));
  }

  @Override
  protected boolean visitEntries(RecordVisitor referenceConsumer, RecordEntry position, int extra) throws IOException {
    int refIndex = 0;
    ArrayList fields = null;

    // Only instances with a known class map references to field indexes; otherwise refIndex simply
    // counts 0, 1, 2 and so on.
    if (position.getKind() == HeapObjectType.INSTANCE && position.getObject() != null) {
      fields = position.getObject().getAllFields();
    }

    for (int i = 0; i < extra; i++) {
      int refId;
      if (fields != null) {
        // skip fields that hold no object reference
        while (!((FieldDescriptor) fields.get(refIndex)).isObjectType()) {
          refIndex++;
        }
      }
      refId = store.readInt();
      boolean isBoot;
      // Values at or below -5 use the flagged encoding: e.g. -8 decodes to 3 with isBoot set,
      // while -1 and larger values pass through unflagged.
      if (refId <= -5) {
        refId = -5 - refId;
        isBoot = true;
      }
      else {
        isBoot = false;
      }
      // The decoded value goes first and the slot or field index second; a false return stops the
      // walk, and visit then skips end.
      if (!referenceConsumer.visitRef(refId, refIndex, isBoot)) {
        return false;
      }
      refIndex++;
    }
    return true;
  }

  @Override
  protected long offsetFor(int arraySize) {
    if (arraySize < 0) {
      throw new IndexOutOfBoundsException("outgoing: " + arraySize);
    }
    return offsets.get(arraySize);
  }
}
