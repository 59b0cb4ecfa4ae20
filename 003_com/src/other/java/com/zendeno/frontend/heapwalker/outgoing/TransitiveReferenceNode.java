/*
 * Tree node for one outgoing reference, labelled and ordered by that reference. When a reference
 * has no usable target, its label falls back to a fixed transitive marker or to the field's styled
 * name. Pinned nodes sort after unpinned ones, ordered among themselves by descending object size.
 * Children are accepted by filter match, by container type or by having references.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.NodeLabel;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.views.heapwalker.base.SnapshotContext;

public class TransitiveReferenceNode extends AbstractReferenceNode {
    public static final NodeLabel TRANSITIVE_LABEL = new NodeLabel("[transitive reference]");

    public TransitiveReferenceNode(HeapObject target, ObjectReference reference, SnapshotContext context) {
        super(target, reference, context);
    }

    @Override
    public NodeLabel createLabel() {
        return getLabel(false, isCompactView());
    }

    public NodeLabel getLabel(boolean expand, boolean compact) {
        ObjectReference reference = getReference();
        HeapObject target = reference.getTarget();
        StyleResolver style = ((FrontendSession)getContext().getHeapWalker().getSession().getOwner()).getStyles();
        // Order of checks: no target with an unknown kind gets the fixed marker. No children, no
        // target, or an instance-of-class kind shows only the field name. Anything else asks the
        // target for a label in the context of the field.
        if (target == null && reference.getKind() == ReferenceKind.UNKNOWN) {
            return TRANSITIVE_LABEL;
        } else if (reference.hasNoChildren() || target == null || reference.getKind() == ReferenceKind.INSTANCE_OF_CLASS) {
            return reference.getField().getNameWithStyle(style, style, style);
        } else {
            return target.getLabel(reference.getField(), expand, compact);
        }
    }

    @Override
    public ClassDescriptor2 getHeapItem() {
        ObjectReference reference = getReference();
        return reference.getTarget().getDescriptor(reference.getField());
    }

    @Override
    public int compareReference(AbstractReferenceNode _other) {
        // Example with both nodes pinned: this size 10 and the other 40 gives a difference of 30
        // and a result of 1. This node is placed after the other, so larger objects come first.
        // Equal sizes fall through to the inherited comparison.
        if (isPinned() || _other.isPinned()) {
            if (!_other.isPinned()) {
                return 1;
            } else if (!isPinned()) {
                return -1;
            } else {
                long difference = _other.getObject().getSize() - getObject().getSize();
                if (difference != 0) {
                    return difference > 0 ? 1 : -1;
                }
            }
        }
        return super.compareReference(_other);
    }

    @Override
    protected boolean acceptsChild(HeapObject child, ViewComponent<FrontendSession> component) {
        // && binds tighter than ||. A container child is accepted only while includesTransitive is
        // true, which it always is here unless a subclass overrides it.
        return component.getFrontendSession().getExpansionFilter().matches(child) ||
                includesTransitive() && child.getType().isContainer() ||
                child.getReferenceCount() > 0;
    }

    protected boolean includesTransitive() {
        return true;
    }

    @Override
    public String getRelation() {
        return "outgoing";
    }

    private boolean isCompactView() {
        return getSettingsBase().getTreeSettings().isCompact();
    }

    @Override
    public int compareTo(Object _other) {
        return compareReference((AbstractReferenceNode)_other);
    }
}
