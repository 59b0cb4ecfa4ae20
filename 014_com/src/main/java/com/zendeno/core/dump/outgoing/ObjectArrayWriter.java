/*
 * Records where each id's record begins in the owner's offset table before writing it. Each
 * reference with a class id is written as one int right after the record, using the same flagged
 * encoding that OffsetOutgoingFile decodes.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.calltree.BaseTreeModel;

import java.io.IOException;

public class ObjectArrayWriter extends DataRecordWriter {
  ObjectArrayWriter(OffsetOutgoingFile owner_) throws IOException {
    super(owner_);
  }

  @Override
  public void write(int arraySize, BaseTreeModel model, int count, long gcProvider) throws IOException {
    ((OffsetOutgoingFile) owner).offsets.set(arraySize, this.buffered.getCount());
    super.write(arraySize, model, count, gcProvider);
  }

  @Override
  public void addReference(int classId, int refId, boolean isBoot) throws IOException {
    if (classId != -1) {
      out.writeInt(isBoot ? -5 - classId : classId);
    }
  }
}
