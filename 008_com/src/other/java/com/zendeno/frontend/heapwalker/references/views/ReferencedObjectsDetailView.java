/*
 * Detail table for the cumulated outgoing view: after the inherited context menu it adds the
 * host's search action and a separator, at a priority slightly above normal.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class ReferencedObjectsDetailView extends ReferenceTableBase<CumulatedOutgoingView> {

    public ReferencedObjectsDetailView(final CumulatedOutgoingView owner) {
        super(owner);
    }

    @Override
    protected void buildMenu(final MenuBuilder builder) {
        super.buildMenu(builder);
        builder.addAction(getOwner().getHost().getSearchAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);
    }
}
