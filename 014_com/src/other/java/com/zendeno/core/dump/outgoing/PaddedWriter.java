/*
 * Keeps the index stream aligned with ids for variable-length kinds: before writing an id's value,
 * it pads with zero slots up to that id's slot, so readSlot finds the value at (id - firstId) *
 * slotSize.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.calltree.BaseTreeModel;

import java.io.IOException;

public class PaddedWriter extends IndexWriter {
  PaddedWriter(OffsetOutgoingFile owner_) throws IOException {
    super(owner_);
  }

  @Override
  protected void writeExtra(int arraySize, BaseTreeModel model) throws IOException {
    // fill the slots of ids that were skipped with zeros
    int n = (int) (arraySize - owner.firstId - (indexBuffer.getCount() / owner.slotSize));
    for (int i = 0; i < n; i++) {
      indexStream.writeValue(0L);
    }
    super.writeExtra(arraySize, model);
  }
}
