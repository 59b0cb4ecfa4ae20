/*
 * Context menu for a reference tree view that keeps the inherited view and holder items and adds
 * the view's popup action to the holder items at low priority.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;

public class AggregateTreeView extends ReferenceViewPopupMenu {
    public AggregateTreeView(ReferenceTreeView view) {
        super(view);
    }

    @Override
    protected void addViewItems(MenuBuilder builder) {
        super.addViewItems(builder);
    }

    @Override
    protected void addHolderItems(MenuBuilder builder, ReferenceTreeView2 view) {
        super.addHolderItems(builder, view);
        builder.addAction(((ReferenceTreeView) view).getPopupAction(), MenuBuilder.PRIORITY_LOW);
    }
}
