/*
 * Builds the incoming view's menu. It adds the superclass items, then the actions returned by
 * getSortType and getInsertionParent (the show-path and show-all actions), and then a separator.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.toolbar.MenuBuilder;

/**
 * Toolbar setup for the reference panel.
 */
public class IncomingPanelBuilder extends AbstractToolbarSetup {
    public IncomingPanelBuilder(IncomingView view) {
        super(view);
    }

    @Override
    public void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);
        IncomingView incomingView = (IncomingView) getView();
        builder.add(incomingView.getSortType(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(incomingView.getInsertionParent(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
