/*
 * Asks for retained items using the selection and the retained selection together, and shows the
 * reply in a RetainedItemsPanel.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.messages.SwappedPairRequest;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.views.details.RetainedItemsPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class RetainedItemsAction extends MultiSelectionAction {
    public RetainedItemsAction(PathToGcView view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Collection<BaseTreeModel> selection = getSelection(),
                retainedSelection = getRetainedSelection();

        // Stops only when both collections are null or empty. If either has elements, the request
        // goes out, and the other may still be null or empty.
        if ((retainedSelection == null || retainedSelection.size() == 0) &&
            (selection == null || selection.size() == 0))
            return;

        super.actionPerformed(e);

        // Both collections are passed as they are, together with the current object set's snapshot
        // id.
        SwappedPairRequest request =
                new SwappedPairRequest(getHeapWalker().getCurrentObjectSet().getSnapshotId(), selection, retainedSelection);

        getContext().request(request, createResult());
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new RetainedItemsPanel(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Retained items";
    }
}
