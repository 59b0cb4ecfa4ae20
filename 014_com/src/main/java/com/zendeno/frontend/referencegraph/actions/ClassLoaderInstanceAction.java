/*
 * Asks for the references of a selected class loader group node by its item id and shows the reply
 * in a class-loader group view. Only the first selected node is used, and the request goes out
 * only when that node is a group with children.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectIdGroup;
import com.zendeno.core.messages.ReferenceRequest;
import com.zendeno.core.util.ids.IdUtils;
import com.zendeno.frontend.views.details.ClassLoaderGroupView;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.List;

public class ClassLoaderInstanceAction extends SelectionAction {
    public ClassLoaderInstanceAction(PathToGcView view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The view action begins before the selection is checked, so it also begins when no
        // request ends up being sent.
        super.actionPerformed(e);

        // A selection with at least one element must be set beforehand, or taking the first
        // element fails. Any further selected nodes are ignored.
        BaseTreeModel selectedItem = getSelection().iterator().next();

        if (selectedItem instanceof ObjectIdGroup) {
            ObjectIdGroup p = (ObjectIdGroup) selectedItem;
            if (p.hasChildren()) {
                // The node's single object id is wrapped as a one-element id set and tagged
                // ITEM_ID, scoped to the snapshot of the heap walker's current object set.
                ReferenceRequest request =
                        new ReferenceRequest(getHeapWalker().getCurrentObjectSet().getSnapshotId(), IdUtils.singleton(selectedItem.getObjectId()),
                                ReferenceRequest.ReferenceType.ITEM_ID);
                getContext().request(request, createResult());
            }
        }
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new ClassLoaderGroupView(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Class loader instance";
    }
}
