/*
 * Fills the details info panel for the selected allocation tree node by adding that node's root
 * node as default content, then running the inherited configuration.
 */
package com.zendeno.frontend.allocation;

import com.commons.base.swing.info.InfoPanel;
import com.zendeno.frontend.views.panels.invocation.TreeDetailsRenderer;

public class AllocationDetailsRenderer extends TreeDetailsRenderer {
    public AllocationDetailsRenderer(AllocationTreePanel allocationTreeView) {
        super(allocationTreeView);
    }

    @Override
    protected void configure(InfoPanel infoPanel) {
        AllocationNodeImpl selectedNode = (AllocationNodeImpl) super.getTreeView().getSelectedNode();

        infoPanel.addContent(selectedNode.getRootNode(), InfoPanel.DEFAULT);
        super.configure(infoPanel);
    }
}
