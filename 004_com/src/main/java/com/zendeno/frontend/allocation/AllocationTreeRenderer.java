/*
 * Builds the popup menu for allocation tree nodes. The owning panel's primary action comes first,
 * then a separator, then the panel and removal factories, and finally whatever entries the base
 * class adds.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.actions.ContentElement;
import com.zendeno.frontend.views.toolbar.calltree.ActionMenuItem;

public class AllocationTreeRenderer extends ActionMenuItem {

    public AllocationTreeRenderer(AllocationTree tree) {
        super(tree);
    }

    @Override
    protected void addLabels(ContentElement renderer) {
        AllocationCallTreePanel callTree = (AllocationCallTreePanel) getTree().getOwner();

        renderer.add(callTree.getPrimaryAction(), ContentElement.POPUP);
        renderer.addSeparator(ContentElement.POPUP);
        renderer.add(callTree.getPanelFactory(), ContentElement.POPUP);
        renderer.add(callTree.getRemovalFactory(), ContentElement.POPUP);

        super.addLabels(renderer);
    }
}
