package com.zendeno.core.engine;

import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

/**
 * Receives the outgoing references of the heap items read from a dump: startItem once per item
 * with its number of reference slots (-1 when the slots follow the field descriptors), then
 * visitReference for each reference, with the target's address.
 */
public abstract class ReferenceVisitor {

    /**
     * Whether the references of items of the type are wanted at all.
     */
    public boolean accepts(HeapItemType type) {
        return true;
    }

    public void startItem(HeapItem item, int slotCount) throws IOException {
    }

    public abstract void visitReference(HeapItem source, long targetAddress, boolean flag, int slot) throws IOException;
}
