/*
 * Tree node for one incoming reference. It wraps the referring object and its ReferenceEntry,
 * builds its label lazily from either the reference path or the object, and decides whether the
 * node can be expanded. The placeholder child is added only after the reference is stored, because
 * the expandability test reads the reference.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.Label;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

public class IncomingReferenceNode extends ReferenceNode {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public IncomingReferenceNode(HeapItemDump object, ReferenceEntry reference, AbstractSelectionPanel viewContext) {
        super(object, reference, viewContext);
        // The base constructor skips its placeholder because shouldAddPlaceholder returns false.
        // It is added here instead, once getReference() is set, because canAddPlaceholder below
        // reads it. A null object gets no placeholder.
        addPlaceholder(object);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected Label computeReferenceInfo() {
        ReferenceEntry ref = getReference();
        HeapItemDump object = getObject();
        FrontendFrame frame = (FrontendFrame) viewContext().getView().getHeapWalker().getSession();
        SnapshotView view = frame.getSessionView();

        // Countable references, and references without an object, are described from the path
        // alone using the session's index and maps. All others use the object's own reference
        // label, showing the declaring class when the throughput view asks for it.
        if (ref.isCountable() || object == null) {
            return ref.getPath().describe(view.getIndex(),
                                          view.getPrimaryMap(),
                                          view.getPropertyMap());
        } else {
            return object.referenceLabel(ref.getPath(), frame.getSession2().getThroughputView().isShowDeclaringClass());
        }
    }

    @Override
    protected boolean shouldAddPlaceholder() {
        return false;
    }

    @Override
    protected boolean canAddPlaceholder(HeapItemDump object) {
        // Countable references get no placeholder, so they appear as leaves.
        return !getReference().isCountable();
    }

    @Override
    public HeapClassData getParentRef() {
        ReferenceEntry ref = getReference();

        // The class is looked up from the reference's context object by the reference path.
        return ref.getContext().getClassOf(ref.getPath());
    }

    @Override
    public String getSettingsKey() {
        return "incoming";
    }
}
