/*
 * Context menu for the incoming tree view: after the base entries it adds the actions from
 * getSortOrder and getExpansionRoot at high priority, then a separator.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class IncomingTreeAdapter extends IncomingTreeBase {

    public IncomingTreeAdapter(IncomingTreeView treeView) {
        super(treeView);
    }

    @Override
    public void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        // The cast holds because the constructor only accepts an IncomingTreeView.
        IncomingTreeView ctl = (IncomingTreeView)getView();
        builder.add(ctl.getSortOrder(), MenuBuilder.PRIORITY_HIGH);
        builder.add(ctl.getExpansionRoot(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
