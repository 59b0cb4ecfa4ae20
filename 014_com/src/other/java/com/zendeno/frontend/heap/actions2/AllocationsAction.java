/*
 * Toolbar action that switches the heap walker to the allocations view and carries over a tree
 * node chosen in the new-object-set dialog. attachSnapshot stores that node unless the session
 * controller is external. actionPerformed first lets the base class show the view, then asks the
 * allocations view to show the stored node once and clears it. For external sessions the command
 * key points to an external-snapshot notice instead.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.NewObjectSetDialog;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;
import com.zendeno.frontend.heap.walker.views.tree.AllocationTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AllocationsAction extends ViewAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_allocations_16.png");

    /**
     * Node picked in the dialog and held until the next actionPerformed; null means there is
     * nothing to show.
     */
    private AllocationTreeNode pendingNode;

    public AllocationsAction(ViewSwitcher view) {
        super(view, "allocations");
        putValue(Action.NAME, "Allocations");
        putValue(Action.SHORT_DESCRIPTION, "Show the call tree with annotated numbers of allocated objects in the current object set.");
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    public void attachSnapshot(NewObjectSetDialog dialog) {
        super.attachSnapshot(dialog);
        if (!isExternalSnapshot()) {
            pendingNode = dialog.getSelectedAllocationsView();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (pendingNode != null) {
            // This runs after super.actionPerformed, so the view has already been switched before
            // the node is shown; clearing the field afterwards stops later clicks from showing it
            // again.
            getButtonSize().getAllocationsView().showNode(pendingNode);
            pendingNode = null;
        }
    }

    @Override
    protected String getCommandKey() {
        if (isExternalSnapshot()) {
            return getButtonText() + "externalSnapshotNotice";
        }
        return super.getCommandKey();
    }

    private boolean isExternalSnapshot() {
        return ((SessionFrame) getButtonSize().getHeapWalker().getSessionFrame()).getController().isExternal();
    }

}
