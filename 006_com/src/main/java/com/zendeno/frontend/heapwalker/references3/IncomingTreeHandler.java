/*
 * Tree model for incoming references. It fixes the base class's direction and heap-filter switches
 * and reports the incoming tree view as its result table. The reference count is taken from the
 * object's dump index.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

public class IncomingTreeHandler extends TreeModelBase {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public IncomingTreeHandler(ReferenceTreePanel view) {
        super(view);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public int getReferenceCount(HeapItemDump object) {
        return object.getDumpIndex();
    }

    @Override
    protected boolean isIncomingEnabled() {
        // Incoming is reported as disabled and outgoing as enabled; the base class reads these two
        // flags.
        return false;
    }

    @Override
    protected boolean isOutgoingEnabled() {
        return true;
    }

    @Override
    protected boolean supportsHeapFilter() {
        // Heap filters are supported in this tree.
        return true;
    }

    @Override
    public ReferenceView getResultTable() {
        return ReferenceView.TREE_INCOMING;
    }
}
