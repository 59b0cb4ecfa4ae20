/*
 * Table view for cumulated incoming references that adds the holders, referenced and unreferenced
 * actions, then a separator, all at high priority after the base menu entries.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class ReferenceSummaryRow extends ReferencePanelBase {
    public ReferenceSummaryRow(CumulatedInReferencesView owner) {
        super(owner);
    }

    protected void populate(MenuBuilder mb) {
        super.populate(mb);

        // The constructor accepts only a CumulatedInReferencesView, so this cast holds.
        CumulatedInReferencesView owner = (CumulatedInReferencesView) getOwner();
        mb.addAction(owner.getHoldersAction(), MenuBuilder.PRIORITY_HIGH);
        mb.addAction(owner.getReferencedAction(), MenuBuilder.PRIORITY_HIGH);
        mb.addAction(owner.getUnreferencedAction(), MenuBuilder.PRIORITY_HIGH);

        mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
