/*
 * Opens the allocations view for the current object set and, when a heap selection has supplied an
 * allocation tree, hands that tree to the classes view once, on the next invocation. For hprof
 * dumps the view key is switched to a notice key.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapSelection;
import com.zendeno.frontend.heapwalker.allocations.AllocationViewType;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AllocationsAction extends HeapAction {
    private AllocationViewType allocationTree;

    public AllocationsAction(ProfileViewPanel heap) {
        super(heap, "allocations");
        putValue("Name", "Allocations");
        putValue(SHORT_DESCRIPTION, "Show the call tree with annotated numbers of allocated objects in the current object set.");
        putValue(SMALL_ICON, ALLOCATIONS_ICON);
    }

    private static final Icon ALLOCATIONS_ICON = GuiHelper.loadIcon("heap_allocations_16.png");

    @Override
    public void updateFromHeap(HeapSelection selection) {
        super.updateFromHeap(selection);
        // The tree is held until actionPerformed consumes it; a null tree from the selection
        // leaves nothing to show.
        allocationTree = selection.getAllocationTree();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (allocationTree != null) {
            getHeap().getClassesView().showAllocationTree(allocationTree);
            // Cleared after use so that a later click without a new selection does not show the
            // same tree again.
            allocationTree = null;
        }
    }

    @Override
    protected String getViewKey() {
        if (getHeap().getHeapWalker().getMainWindow().getSession().isHprofDump()) {
            return getNamePrefix() + "hprofNotice";
        }
        return super.getViewKey();
    }
}
