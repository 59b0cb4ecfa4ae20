package com.zendeno.frontend.heapwalker.references.views;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * Detail table for the incoming view. Its popup menu adds the owner's show-referenced and
 * show-holders actions, followed by a separator.
 */
public class ReferenceHolderDetailView extends ReferenceTableBase<CumulatedIncomingView> {
    public ReferenceHolderDetailView(final CumulatedIncomingView owner) {
        super(owner);
    }

    @Override
    protected void buildMenu(final MenuBuilder builder) {
        super.buildMenu(builder);
        final CumulatedIncomingView view = getOwner();
        builder.addItem(view.getShowReferencedAction(), MenuBuilder.POPUP);
        builder.addItem(view.getShowHoldersAction(), MenuBuilder.POPUP);
        builder.addSeparator(MenuBuilder.POPUP);
    }

}
