/*
 * Tree node for one outgoing reference from a heap object, labelled, sorted and expanded according
 * to the reference it carries. Its label comes from getFormattedName, and transitive display is
 * taken from the session settings reached through the owning window. Transitive references sort
 * after direct ones; otherwise the inherited comparison decides.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.DisplayLabel;
import com.zendeno.core.calltree.HeapObject;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;

public class OutgoingReferenceNode extends AbstractHeapTreeNode {

    /**
     * Shared label returned for every unknown-kind reference that has no target.
     */
    public static final DisplayLabel TRANSITIVE_REFERENCE = new DisplayLabel("[transitive reference]");

    public OutgoingReferenceNode(HeapObject object, ObjectReference reference, ObjectSetPanel context) {
        super(object, reference, context);
    }

    @Override
    public DisplayLabel getDisplayName() {
        return getFormattedName(false, isTransitiveEnabled());
    }

    public DisplayLabel getFormattedName(boolean html, boolean transitive) {
        ObjectReference ref = getReference();
        HeapObject target = ref.getTarget();
        // Reached through the owner's window, which must be a SessionFrame; only the final
        // field-description branch uses it.
        SessionView sessionView = ((SessionFrame) getContext().getOwner().getParentView().
                getWindow()).getMainPanel();

        // a reference of unknown kind without a target is shown as transitive
        if (target == null && ref.getKind() == ReferenceType.UNKNOWN) {
            return TRANSITIVE_REFERENCE;
        }

        // if the field is a reference, let's describe the target object
        if (!ref.isWeak() && target != null && ref.getKind() != ReferenceType.INSTANCE_OF_CLASS) {
            return target.describeReference(ref.getField(), html, transitive);
        }

        // otherwise describe the field itself
        return ref.getField().getNameWithStyle(sessionView.getClasses(),
                sessionView.getObjects(), sessionView.getSettingsCache());
    }

    @Override
    public ClassData getInfo() {
        ObjectReference ref = getReference();
        // The field is resolved against the reference's target object, not against this node's own
        // object.
        return ref.getTarget().resolveField(ref.getField());
    }

    @Override
    public int compareReferences(AbstractHeapTreeNode o) {
        // Transitive nodes sort after direct ones, and two transitive nodes sort by descending
        // total size. For example, this node at 100 against another at 300 gives a weight of 200 >
        // 0, so this node goes after. Equal sizes fall through to the inherited comparison.
        if (isTransitive() || o.isTransitive()) {
            if (!o.isTransitive()) {
                return 1;
            } else if (isTransitive()) {
                long weight = o.getObject().getTotalSize() - getObject().getTotalSize();
                if (weight != 0) {
                    return weight > 0 ? 1 : -1;
                }
            } else {
                return -1;
            }
        }
        return super.compareReferences(o);
    }

    @Override
    protected boolean hasChildren(HeapObject object) {
        // Any one condition suffices: outgoing data is present, the object is an array while
        // transitive references are allowed, or the outgoing count is positive.
        return object.hasOutgoing() || (isTransitiveAllowed() && object.getArrayType().isArray())
                || object.getOutgoingCount() > 0;
    }

    /**
     * Always true here; a subclass can override it so that an array alone does not count as
     * expandable.
     */
    protected boolean isTransitiveAllowed() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "outgoing";
    }

    private boolean isTransitiveEnabled() {
        return ((SessionFrame) getContext().getOwner().getParentView().getWindow()).
                getSessionConf().getSessionSettings().isShowTransitive();
    }

    @Override
    public int compareTo(Object obj) {
        // Every compared object must be an AbstractHeapTreeNode, or the cast fails.
        return compareReferences((AbstractHeapTreeNode) obj);
    }
}
