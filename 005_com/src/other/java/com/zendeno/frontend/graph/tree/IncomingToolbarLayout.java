/*
 * Builds the incoming view's context menu. It adds the show-path and show-all actions after the
 * inherited items, at low priority, followed by a spacer, mirroring the toolbar. The menu owner is
 * cast to IncomingReferencesView.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;

public class IncomingToolbarLayout extends ReferenceContextMenu
{
    public IncomingToolbarLayout(IncomingReferencesView view)
    {
        super(view);
    }

    @Override
    public void populate(MenuBuilder menuBuilder)
    {
        super.populate(menuBuilder);

        IncomingReferencesView incomingReferencesView = ((IncomingReferencesView) getMenuOwner());
        menuBuilder.addAction(incomingReferencesView.getShowPathAction(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(incomingReferencesView.getShowAllAction(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }
}
