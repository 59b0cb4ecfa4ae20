/*
 * Tree node for a reference leading out of an object. describe picks the label from the entry: a
 * fixed transitive label, a path description built from the session view's index and maps, or the
 * context object's own styling. compareReferences orders single-path nodes by retained offset and
 * leaves every other pair to ReferenceNode.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.Label;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

public class OutgoingReferenceNode extends ReferenceNode {

    private static final Label transitiveLabel = new Label("[transitive reference]");

    public OutgoingReferenceNode(HeapItemDump object, ReferenceEntry entry, AbstractSelectionPanel parentComp) {
        super(object, entry, parentComp);
    }

    @Override
    public Label computeReferenceInfo() {
        // Never reversed; the transitive flag follows whether the throughput view is enabled.
        return describe(false, isShowingTransitive());
    }

    public Label describe(boolean reversed, boolean transitive) {
        ReferenceEntry entry = getReference();
        HeapItemDump context = entry.getContext();
        SnapshotView sessionView = ((FrontendFrame) viewContext().getView().getHeapWalker().getSession()).getSessionView();

        // Only a missing context together with the UNKNOWN kind gives the transitive label; a
        // missing context with any other kind, or a countable entry, falls to the path
        // description.
        if (context == null && entry.getType() == ReferenceKind.UNKNOWN) {
            return transitiveLabel;
        } else if (entry.isCountable() || context == null) {
            return entry.getPath().describe(
                    sessionView.getIndex(),
                    sessionView.getPrimaryMap(),
                    sessionView.getPropertyMap());
        } else {
            return context.referenceStyle(entry.getPath(), reversed, transitive);
        }
    }

    @Override
    public HeapClassData getParentRef() {
        ReferenceEntry entry = getReference();
        HeapItemDump context = entry.getContext();
        // The entry must have a context; a null one fails here.
        HeapClassData cd = context.getClassOf(entry.getPath());
        return cd;
    }

    @Override
    public int compareReferences(ReferenceNode other) {
        // Returns 1 when only this node is single-path and -1 when only the other is.
        if (isSinglePath() || other.isSinglePath()) {
            if (!other.isSinglePath()) {
                return 1;
            } else if (!isSinglePath()) {
                return -1;
            } else {
                // When both are single-path, the larger retained offset sorts first: with this at
                // 100 and other at 300, the diff is 200 and the result 1, putting this after
                // other. Equal offsets, and pairs where neither is single-path, go to super.
                long sizeDiff = other.getObject().getRetainedOffset() - getObject().getRetainedOffset();
                if (sizeDiff != 0) {
                    return sizeDiff > 0 ? 1 : -1;
                }
            }
        }

        return super.compareReferences(other);
    }

    @Override
    protected boolean canAddPlaceholder(HeapItemDump object) {
        // A placeholder child is offered when the object has outgoing references, or when it is an
        // array and isCollapsible allows it.
        return object.hasOutgoingReferences()
                || (isCollapsible() && object.getKind().isArrayType());
    }

    /**
     * Subclasses can override this; here it is always true, so arrays always qualify.
     */
    protected boolean isCollapsible() {
        return true;
    }

    @Override
    public String getSettingsKey() {
        return "outgoing";
    }

    private boolean isShowingTransitive() {
        return ((FrontendFrame) viewContext().getView().getHeapWalker().getSession()).getSession2().getThroughputView().isEnabled();
    }

    @Override
    public int compareTo(Object o) {
        // o must be a ReferenceNode or the cast fails.
        return compareReferences((ReferenceNode) o);
    }
}
