/*
 * Callback base for walking the references inside heap records. Subclasses decide which item kinds
 * they accept and handle single slots and address ranges; the default field and reference handlers
 * only advance the scan state past the data.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.snapshot.scan.ScanState;
import com.zendeno.core.model.FieldRecord;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.model.RecordReader;
import com.zendeno.core.model.Referent;

import java.io.IOException;

public abstract class ReferenceVisitor {
    public abstract boolean accepts(HeapItemType objectKind);
    public abstract void visitSlot(RecordReader element, int id) throws IOException;

    public abstract void visitRange(RecordReader refReader, long address, boolean repeat, int elemSize) throws IOException;

    public void visitField(RecordReader refReader, ScanState scanState, FieldRecord field, int objectSize) throws IOException {
        field.skip(scanState);
    }

    public void visitReference(Referent referent, ScanState scanState, int objectSize) throws IOException {
        // The cast to long makes count times objectSize a long product, so large arrays do not
        // overflow int.
        scanState.skip((long)referent.readCount(scanState) * objectSize);
    }
}
