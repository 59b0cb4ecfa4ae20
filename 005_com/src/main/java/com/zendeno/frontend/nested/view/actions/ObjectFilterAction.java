/*
 * A selection action that applies either a single object id or a pair of primary and secondary
 * item collections to the owning view. Any selection callback from the superclass clears the
 * stored id. Only selectObject sets it, and it does so after emptying the collections. On
 * activation the action sends an ObjectIdMessage when an id is pending, and otherwise sends an
 * ItemCollectionsMessage built from the two collections.
 */
package com.zendeno.frontend.nested.view.actions;

import com.zendeno.core.request.params.ItemCollectionsMessage;
import com.zendeno.core.request.params.ObjectIdMessage;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.description.ReferencesView;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.graphactions.SelectionSetAction;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ObjectFilterAction extends SelectionSetAction {

    /**
     * Zero means no single object is pending, and the collection selections apply instead.
     */
    private long  objectId;

    public ObjectFilterAction(AbstractReferencesView viewModel) {
        super(viewModel);
    }

    @Override
    public void setSelections(Collection<HeapItem> primary, Collection<HeapItem> secondary) {
        super.setSelections(primary, secondary);

        objectId = 0;
    }

    @Override
    public void onObjectChanged(HeapItem object) {
        super.onObjectChanged(object);

        objectId = 0;
    }

    @Override
    public void onObjectsSelected(Collection<HeapItem> objects) {
        super.onObjectsSelected(objects);

        objectId = 0;
    }

    /**
     * setSelections resets objectId to 0, so the id must be assigned after that call; reversing
     * the two lines would lose it.
     */
    public void selectObject(long objectId) {
        setSelections(Collections.EMPTY_LIST, Collections.EMPTY_LIST);

        this.objectId = objectId;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (objectId != 0) {
            super.actionPerformed(e);

            BaseViewPanel view = getView();

            view.setSelection(new ObjectIdMessage(view.getObjectCount(), objectId), getSelectionKind());
        } else {
            Collection<HeapItem> primary = getPrimarySelection();
            Collection<HeapItem> secondary = getSecondarySelection();

            // With both collections empty the method returns before calling super, so nothing is
            // sent to the view.
            if (secondary.size() == 0 && primary.size() == 0) {
                return;
            }

            super.actionPerformed(e);

            BaseViewPanel view = getView();

            view.setSelection(new ItemCollectionsMessage(view.getObjectCount(), primary, secondary), getSelectionKind());
        }
    }

    @Override
    protected ReferenceChainSection createRowModel(List<SelectedNode> nodes) {
        return new ReferencesView(nodes, getDirection(), getViewModel().getDirections(), getViewModel().getLimit());
    }
}
