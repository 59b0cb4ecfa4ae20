/*
 * Receives the elements of an object array while findSparseArrays loads it, and increments the
 * shared counter for each element reported with a nonzero offsetInArray. The caller resets the
 * counter for each array and subtracts it from the length to get its percentage. acceptsKind
 * admits every kind, and onReference ignores its calls.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

class NullCountVisitor implements ObjectSink {
    final int[] nullPointers;
    final InspectionDispatcher owner;

    NullCountVisitor(InspectionDispatcher owner, int[] nullPointers) {
        this.owner = owner;
        this.nullPointers = nullPointers;
    }

    @Override
    public boolean acceptsKind(HeapItemType kind) {
        return true;
    }

    @Override
    public void onReference(HeapItemDump item, int references) throws IOException {
    }

    @Override
    public void onObject(HeapItemDump object, long offsetInArray, boolean weak, int references) throws IOException {
        if (offsetInArray != 0L) {
            nullPointers[0]++;
        }
    }

}
