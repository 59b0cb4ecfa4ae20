/*
 * Tree navigator for the biggest-objects page whose popup menu is a DominatorExporter created for
 * this panel.
 */
package com.zendeno.frontend.dominator;

import com.zendeno.frontend.treeview.TreeContextMenu;
import com.zendeno.frontend.treeview.TreeNavigator;

public class DominatorTabPanel extends TreeNavigator {

    public DominatorTabPanel(BiggestObjectsPage legend, BiggestObjectsTreeView tree) {
        super(legend, tree);
    }

    @Override
    protected TreeContextMenu createPopupMenu() {
        return new DominatorExporter(this);
    }

}
