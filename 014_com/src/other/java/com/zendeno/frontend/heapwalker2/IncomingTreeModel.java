/*
 * Incoming-direction model: it reports itself as incoming, not outgoing, supports path-to-GC-root
 * searches and uses the TREE_INCOMING view type.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.pathtogc.PathViewType;

public class IncomingTreeModel extends AbstractIncomingTreeModel {

    public IncomingTreeModel(AbstractReferenceView referenceView) {
        super(referenceView);
    }

    @Override
    public int getChildCount(BaseTreeModel context) {
        // Uses the object's reference count as the child count, so a null context yields no
        // children rather than failing.
        return context != null ? context.getReferenceCount() : 0;
    }

    @Override
    protected boolean isOutgoing() {
        return false;
    }

    @Override
    protected boolean isIncoming() {
        return true; 
    }

    @Override
    protected boolean isPathToRootSupported() {
        return true;
    }

    @Override
    public PathViewType getViewType() {
        return PathViewType.TREE_INCOMING;
    }
}
