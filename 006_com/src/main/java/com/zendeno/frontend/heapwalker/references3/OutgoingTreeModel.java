package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.views.heap.walker.references.ReferenceViewType;

/**
 * Tree model for outgoing references that lists fields and child nodes, not only the root.
 */
public class OutgoingTreeModel extends TreeModelBase {

    public OutgoingTreeModel(ReferenceTreePanel parent) {
        super(parent);
    }

    @Override
    public int getReferenceCount(HeapItemDump object) {
        HeapItemType type = object.getKind();
        // Only object arrays report a length. Primitive arrays and non-arrays report 0, so no
        // array children are paged for them.
        if (type == HeapItemType.OBJECT_ARRAY) {
            ArrayElement arrayObject = (ArrayElement) object;
            return arrayObject.getTotalCount();
        } else {
            return 0;
        }
    }

    @Override
    protected boolean isChildrenVisible() {
        return true;
    }

    @Override
    protected boolean isFieldListing() {
        return true;
    }

    @Override
    protected boolean isRootOnly() {
        return false;
    }

    @Override
    public ReferenceViewType getViewType() {
        return ReferenceViewType.TREE_OUTGOING;
    }
}
