/*
 * A reference tree node for outgoing references. It labels the node from its reference, sorts by
 * retained size and decides which child heap items to include. The label chosen depends on whether
 * the context heap item exists and whether the reference is a field reference. createKey also
 * honors the snapshot's transitive setting.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.SortableLabel;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

public class ObjectNode extends ReferenceNode {

    /**
     * A shared label for references with neither a context nor a known kind.
     */
    private static final SortableLabel TRANSITIVE_LABEL = new SortableLabel("[transitive reference]");

    public ObjectNode(HeapItemDump value, ContextualPath prefix, AbstractSelectionPanel nodeModel) {
        super(value, prefix, nodeModel);
    }

    @Override
    public SortableLabel createKey() {
        return resolveLabel(false, isTransitiveEnabled());
    }

    /**
     * Three cases: no context with UNKNOWN kind gives the fixed label. A non-field reference with
     * a context lets the heap item resolve the label with the two flags. Anything else builds the
     * label from the snapshot's data source and thread map.
     */
    public SortableLabel resolveLabel(boolean resolveWeaks, boolean resolveTransitives) {
        ContextualPath reference = getReference();
        HeapItemDump heapItem = reference.getContext();

        SessionViewPanel snapshot = getModel().getHost().getSession().getSnapshot().getHeapInfo();

        if (heapItem == null && reference.getRefType() == ReferenceKind.UNKNOWN) {
            return TRANSITIVE_LABEL;
        } else if (!reference.isFieldRef() && heapItem != null) {
            return heapItem.findReferenceExt(reference, resolveWeaks, resolveTransitives);
        } else {
            return reference.toLabel(snapshot.getDataSource(), snapshot.getThreadsById());
        }
    }

    @Override
    public CallNodeData getValueInfo() {
        ContextualPath reference = getReference();
        // Assumes the reference has a context; a null context throws here.
        return reference.getContext().getClassDescFor(reference);
    }

    @Override
    public int compareTo(ReferenceNode other) {
        // Under ascending order, nodes of unknown size come before known ones, and known sizes
        // sort largest first. Example: this 100 and other 300 give difference 200, so this returns
        // 1 and sorts after. Equal sizes, or both unknown, fall through to the superclass order.
        if (isSizeKnown() || other.isSizeKnown()) {
            if (!other.isSizeKnown()) {
                return 1;
            } else if (!isSizeKnown()) {
                return -1;
            } else {
                long difference = other.getHeapObject().getRetainedSize() - getHeapObject().getRetainedSize();
                if (difference != 0)
                    return difference > 0 ? 1 : -1;
            }
        }
        return super.compareTo(other);
    }

    @Override
    protected boolean isIncludedNode(HeapItemDump node) {
        // Because && binds tighter than ||, a node counts if it has outgoing references, or if
        // direct nodes are allowed and its kind is reachable.
        return node.hasOutgoingReferences() || allowsDirect() && node.getKind().isReachable();
    }

    /**
     * Subclasses return false to require outgoing references.
     */
    protected boolean allowsDirect() {
        return true;
    }

    @Override
    public String getDirectionName() {
        return "outgoing";
    }

    private boolean isTransitiveEnabled() {
        return getModel().getHost().getSession().getSnapshot().getConfig().getTransitive().isEnabled();
    }
}
