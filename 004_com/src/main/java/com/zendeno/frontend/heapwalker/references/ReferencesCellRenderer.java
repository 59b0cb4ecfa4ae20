/*
 * Chooses a renderer for each node of the merged dominating references tree. Objects-in-set nodes
 * get their own renderer. In roots-to-objects mode, direct children of a group node get the root
 * renderer. Everything else, including values that are not reference nodes, falls back to
 * ValueKind with the dominating references renderer and no second renderer.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.tree.StyledTreeCell;
import com.zendeno.core.events.HeapObjectSource;

public class ReferencesCellRenderer extends ValueKind {

    private RootReferencesRenderer rootRenderer;
    private ObjectsInSetRenderer objectsInSetRenderer;

    public ReferencesCellRenderer(MergedDominatingReferences referenceView) {
        super(referenceView, new DominatingReferencesRenderer(referenceView), null);

        rootRenderer = new RootReferencesRenderer(referenceView);
        objectsInSetRenderer = new ObjectsInSetRenderer(referenceView);
    }

    protected MergedDominatingReferences getDominatorView() {
        return (MergedDominatingReferences) super.getOwnerView();
    }

    @Override
    protected StyledTreeCell getCellFor(Object value) {
        if (value instanceof ReferenceNode) {
            ReferenceNode referenceNode = (ReferenceNode) value;
            // This check comes first, so objects-in-set nodes use that renderer in either
            // direction.
            if (referenceNode.getSource() == HeapObjectSource.OBJECTS_IN_SET) {
                return objectsInSetRenderer;
            }
            if (getDominatorView().getDirection() == DominatorDirection.ROOTS_TO_OBJECTS
                    && referenceNode.getParent() instanceof ReferenceGroupNode) {
                return rootRenderer;
            }
        }
        return super.getCellFor(value);
    }

    @Override
    protected ReferenceView getOwnerView() {
        return getDominatorView();
    }
}
