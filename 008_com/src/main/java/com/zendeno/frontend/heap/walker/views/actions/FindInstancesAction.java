/*
 * Starts a heap query from a reference menu, either for the selected objects or for every instance
 * of one class. setSelectedItems clears any filter, so a filter only takes effect when setFilter
 * is called after the items are set. actionPerformed builds an ItemContext over the selected ids
 * or an ObjectQuery for the filter node's class. It hands the query to the owning selection
 * panel's onUse together with createResult(). createSelection wraps the result nodes in a
 * ChainDescription.
 */
package com.zendeno.frontend.heap.walker.views.actions;

import com.zendeno.core.comm.heap.query.HeapQuery;
import com.zendeno.core.comm.heap.query.ItemContext;
import com.zendeno.core.comm.heap.query.ObjectQuery;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.data.TypeTag;
import com.zendeno.frontend.heap.walker.description.ChainDescription;
import com.zendeno.frontend.description.ReferenceChainDescription;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ReferenceMenu;
import com.zendeno.frontend.heapwalker.references.actions.SelectedItemsAction;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FindInstancesAction
extends SelectedItemsAction {
    /**
     * When non-null, the action queries by class and ignores the selected ids.
     */
    private CallNodeData filter;

    public FindInstancesAction(ReferenceMenu menu) {
        super(menu);
    }

    public void setFilter(CallNodeData filter) {
        this.filter = filter;
    }

    @Override
    public void setSelectedItems(Collection<HeapItemDump> items) {
        super.setSelectedItems(items);
        this.filter = null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        HeapQuery query;
        Collection selectedIds = this.getSelectedIds();
        // With no selected ids and no filter there is nothing to query, so the base action is not
        // run either.
        if (selectedIds.size() == 0 && this.filter == null) {
            return;
        }
        super.actionPerformed(event);
        AbstractSelectionPanel owner = this.getOwner();
        // without a filter the selected objects are queried, otherwise all instances of the filtered class
        if (this.filter == null) {
            query = new ItemContext(owner.getObjectCount(), selectedIds, false, false);
        } else {
            // The selected ids play no part in this branch; the query names only the filter node's
            // id, tagged as an instance of a class.
            query = new ObjectQuery(0, Collections.singletonList(new ClassHeapStats(TypeTag.INSTANCE_OF_CLASS, this.filter.getNodeId())), true);
        }
        owner.onUse(query, this.createResult());
    }

    @Override
    protected ReferenceChainDescription createSelection(List<ObjectNodeFactory> result) {
        return new ChainDescription(result, this.getSelectedState(), this.getContext().getFilter());
    }

    @Override
    protected String getTitle() {
        return "";
    }
}
