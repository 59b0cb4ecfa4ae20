/*
 * Looks up the selected class loader in the heap dump and, when it is found, asks for its loaded
 * instances. When it is not found, a dialog tells the user instead. The reply goes to a
 * LoadedInstancesPanel through the base class's result factory.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.messages.ValueMessage;
import com.zendeno.core.util.ids.IdLookup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.details.LoadedInstancesPanel;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

public class LoadedInstancesAction extends SelectionAction {
    public LoadedInstancesAction(PathToGcView view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // The lookup is built from the object ids of the whole selection; with no selection set,
        // the item set is the empty one from IdUtils.
        IdLookup lookup = getSelectedItemSet().getLookup();
        if (lookup.isFound()) {
            // Only the id resolved by the lookup is sent, together with the snapshot id of the
            // current object set.
            ValueMessage request = new ValueMessage(getHeapWalker().getCurrentObjectSet().getSnapshotId(), lookup.getId());
            getContext().request(request, createResult());
        } else {
            // The heap walker's frame is cast to SessionFrame so its owner window can parent the
            // dialog. No request is made on this branch, although the view action has already
            // begun.
            SessionFrame frame = (SessionFrame)getView().getHeapWalker().getFrame();
            IconLoader.showMessage(frame.getOwnerWindow(), "The selected class loader was not found",
                "The selected class loader was not found in the heap dump. Either the class loader has been collected when the dump was taken" +
                        " or it was not created yet.", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new LoadedInstancesPanel(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Loaded instances";
    }
}
