/*
 * Passes each reference reported while walking one heap item on to an object sink, tagged with
 * that item. PhdHeapSnapshot.getItem creates one per item and hands it to addItemsFor.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapItemDump;

import java.io.IOException;

class ForwardingObjectVisitor extends ObjectVisitor {

    final ObjectSink listener;
    final HeapItemDump entry;
    final PhdHeapSnapshot owner;

    ForwardingObjectVisitor(PhdHeapSnapshot owner, ObjectSink objectListener, HeapItemDump entry) {
        this.owner = owner;
        this.listener = objectListener;
        this.entry = entry;
    }

    @Override
    public boolean visit(int referenceType, int itemIndex, boolean extra) throws IOException {
        listener.onObject(entry, referenceType, extra, itemIndex);
        return true;
    }
}
