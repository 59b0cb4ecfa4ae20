/*
 * Builds the popup menu for the call tree view. After the inherited entries, it adds the view's
 * SetAsRootAction, its ShowAllAction and a separator, all at priority PRIORITY_NORMAL + 50.
 */
package com.zendeno.frontend.invocationtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.common.threadtree.ThreadTreeStateWriter;

public class CallTreeToolbar extends ThreadTreeStateWriter {

    public CallTreeToolbar(CallTreeView view) {
        super(view);
    }

    @Override
    protected void populateMenu(MenuBuilder menu) {
        super.populateMenu(menu);
        // The cast holds because the constructor only accepts a CallTreeView.
        CallTreeView view = (CallTreeView) getView();
        menu.add(view.getEmptyView(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(view.getToolbarView(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    }

}
