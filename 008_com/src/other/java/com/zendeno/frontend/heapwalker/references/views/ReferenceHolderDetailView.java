/*
 * Detail table for the cumulated incoming view: after the inherited context menu it adds the
 * owner's show-referenced and show-holders actions and a separator, all at one priority slightly
 * above normal.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class ReferenceHolderDetailView extends ReferenceTableBase<CumulatedIncomingView> {
    public ReferenceHolderDetailView(final CumulatedIncomingView owner) {
        super(owner);
    }

    @Override
    protected void buildMenu(final MenuBuilder builder) {
        super.buildMenu(builder);
        final CumulatedIncomingView view = getOwner();
        // Sharing one priority keeps both actions and the separator together as one group.
        builder.addAction(view.getShowReferencedAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        builder.addAction(view.getShowHoldersAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);
    }

}
