/*
 * Tree model for outgoing references that reports a reference count only for object arrays and
 * returns fixed values for its capability flags and result table.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

public class OutgoingTreeModel extends TreeModelBase {

    public OutgoingTreeModel(ReferenceTreePanel parent) {
        super(parent);
    }

    @Override
    public int getReferenceCount(HeapItemDump object) {
        HeapItemType type = object.getKind();
        // Only OBJECT_ARRAY is counted, using the total count after a cast to ArrayElement; every
        // other kind reports 0.
        if (type == HeapItemType.OBJECT_ARRAY) {
            ArrayElement arrayObject = (ArrayElement) object;
            return arrayObject.getTotalCount();
        } else {
            return 0;
        }
    }

    @Override
    protected boolean isIncomingEnabled() {
        return true;
    }

    @Override
    protected boolean supportsHeapFilter() {
        return true;
    }

    @Override
    protected boolean isOutgoingEnabled() {
        return false;
    }

    @Override
    public ReferenceView getResultTable() {
        return ReferenceView.TREE_OUTGOING;
    }
}
