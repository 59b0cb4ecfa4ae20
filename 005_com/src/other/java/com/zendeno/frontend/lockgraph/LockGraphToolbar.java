/*
 * Popup menu for a lock graph with the tab's navigation action, the graph's details model and the
 * owner's export action, separated by spacers at medium priority. The graph is assigned before
 * initialize() is called, and populate reads it.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.InitializableMenu;

public class LockGraphToolbar extends InitializableMenu {
    protected BaseLockGraph graph;

    public LockGraphToolbar(BaseLockGraph graph) {
        this.graph = graph;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder builder) {
        builder.addAction(graph.getTab().getNavigationAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(graph.getDetailsModel(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(graph.getTab().getOwner().getExportAction(), MenuBuilder.PRIORITY_MEDIUM);
    }
}
