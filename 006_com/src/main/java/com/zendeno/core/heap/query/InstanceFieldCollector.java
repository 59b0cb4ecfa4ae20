/*
 * Turns each object reached from one instance into an INSTANCE_FIELD entry for the handler, and
 * reuses the builder's single entry object for every one.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

class InstanceFieldCollector extends ObjectVisitor {
    final RecordHandler handler;
    final HeapClassData classData;
    final HeapItemDump item;

    final ObjectSetBuilder builder;

    InstanceFieldCollector(ObjectSetBuilder builder, RecordHandler handler, HeapClassData classData, HeapItemDump item) {
        this.builder = builder;
        this.handler = handler;
        this.classData = classData;
        this.item = item;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flag) {
        try {
            // The field index is kept only when dedupEnabled is set and is 0 otherwise, so all
            // fields of a class then share one descriptor.
            this.handler.accept(this.builder.reusableRef.set(ReferenceKind.INSTANCE_FIELD, this.classData.getClassId(), 0L, this.builder.dedupEnabled ? fieldIndex : 0, this.item), (long)objectId);
        } catch (IOException e) {
            // The IOException is printed and the walk goes on, because visit still returns true.
            e.printStackTrace();
        }

        return true;
    }
}
