/*
 * Narrows IndexWriter to class records. write decides for each record whether to skip it, and the
 * same flag then gates the addReference and finish calls for that record, so references of skipped
 * records never reach the table. The flag holds until the next write, so the order write,
 * addReference, finish must be kept for every record.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;

import java.io.IOException;

public class ClassFilterWriter extends IndexWriter {
  private boolean skipping;

  ClassFilterWriter(OffsetOutgoingFile owner_) throws IOException {
    super(owner_);
  }

  @Override
  public void finish() throws IOException {
    if (!skipping) super.finish();
  }

  @Override
  public void addReference(int classId, int refId, boolean isBoot) throws IOException {
    if (!skipping) super.addReference(classId, refId, isBoot);
  }

  @Override
  public void write(int arraySize, BaseTreeModel model, int classId, long gcProvider) throws IOException {
    // only records of kind CLASS are written
    skipping = model.getKind() != HeapObjectType.CLASS;
    if (!skipping) super.write(arraySize, model, classId, gcProvider);
  }
}
