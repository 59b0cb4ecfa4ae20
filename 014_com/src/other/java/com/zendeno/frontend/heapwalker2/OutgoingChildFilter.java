/*
 * Outgoing-direction tree model that shows its root, loads lazily and does not recurse.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.HeapObject;
import com.zendeno.frontend.pathtogc.PathViewType;

public class OutgoingChildFilter extends AbstractIncomingTreeModel {

    public OutgoingChildFilter(AbstractReferenceView controller) {
        super(controller);
    }

    @Override
    public int getChildCount(HeapObject entry) {
        HeapObjectType outgoingType = entry.getArrayType();
        if (outgoingType == HeapObjectType.OBJECT_ARRAY) {
            return ((ArrayElement) entry).getSize();
        } else {
            return 0;
        }
    }

    @Override
    protected boolean showRoot() {
        return true;
    }

    @Override
    protected boolean isLazy() {
        return true;
    }

    @Override
    protected boolean isRecursive() {
        return false;
    }

    @Override
    public PathViewType getTreeType() {
        return PathViewType.TREE_OUTGOING;
    }
}
