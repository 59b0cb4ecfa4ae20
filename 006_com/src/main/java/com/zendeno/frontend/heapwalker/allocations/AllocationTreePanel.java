/*
 * Sort menu builder for an AbstractAllocationView that adds the view's use action and a separator
 * at high priority ahead of the base sort entries. The owner is stored before initialize runs, so
 * the menu content can reach the owner's AllocationsView.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.SortMenuBuilder;

public class AllocationTreePanel extends SortMenuBuilder {
    private AbstractAllocationView owner;

    public AllocationTreePanel(AbstractAllocationView owner) {
        super(owner, false);
        this.owner = owner;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder descriptor) {
        descriptor.addAction(owner.getAllocationsView().getUseAction(), MenuBuilder.PRIORITY_HIGH);
        descriptor.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.populate(descriptor);
    }
}
