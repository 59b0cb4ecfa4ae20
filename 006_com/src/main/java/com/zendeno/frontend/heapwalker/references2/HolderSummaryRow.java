/*
 * Table view for cumulated outgoing references that adds the view's use action and a separator at
 * high priority after the base menu entries.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class HolderSummaryRow extends ReferencePanelBase {
    public HolderSummaryRow(CumulatedOutReferencesView owner) {
        super(owner);
    }

    protected void populate(MenuBuilder mb) {
        super.populate(mb);
        // The constructor accepts only a CumulatedOutReferencesView, so this cast holds.
        mb.addAction(((CumulatedOutReferencesView) getOwner()).getView().getUseAction(), MenuBuilder.PRIORITY_HIGH);
        mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
