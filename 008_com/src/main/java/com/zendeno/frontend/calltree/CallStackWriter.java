/*
 * Fills a NodeStyle with the owning tree view's controls, then adds the inherited settings last.
 * The column selector and node actions come first, filter controls and the hide action follow only
 * when the view supports filtering, and toolbar, menu and popup actions go into the secondary
 * group.
 */
package com.zendeno.frontend.calltree;

import com.gui.common.swing.style.NodeStyle;
import com.zendeno.frontend.framework.treeview.view.TreeViewDetails;

public class CallStackWriter extends TreeViewDetails {

    public CallStackWriter(CallTreePanel settings) {
        super(settings);
    }

    @Override
    protected void writeSettings(NodeStyle e) {
        // The model's owner is cast to AbstractTreeView, so a model owned by any other type throws
        // ClassCastException here.
        AbstractTreeView controller = (AbstractTreeView) getTreeModel().getOwner();

        e.add(controller.getColumnSelector(), NodeStyle.PRIMARY_GROUP);
        e.add(controller.getNodeActions(), NodeStyle.PRIMARY_GROUP);

        if (controller.isFilterSupported()) {
            e.addSeparator(NodeStyle.PRIMARY_GROUP);
            e.add(controller.getFilterControls(), NodeStyle.PRIMARY_GROUP);
            e.add(controller.getHideNodesAction(), NodeStyle.PRIMARY_GROUP);
        }

        e.addSeparator(NodeStyle.PRIMARY_GROUP+1);
        e.add(controller.getToolbarActions(), NodeStyle.SECONDARY_GROUP);
        e.add(controller.getMenuActions(), NodeStyle.SECONDARY_GROUP);
        e.add(controller.getPopupActions(), NodeStyle.SECONDARY_GROUP);

        e.addSeparator(NodeStyle.SECONDARY_GROUP);
        super.writeSettings(e);
    }
}
