/*
 * Layout for the allocation call-tree panel. After the base layout is built, it appends the
 * panel's tree actions and button factory to the toolbar, followed by a separator.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.actions.ContentElement;

public class AllocationSummaryLayout extends LayoutBase {

    public AllocationSummaryLayout(AllocationCallTreePanel allocationCallTreePanel) {
        super(allocationCallTreePanel);
    }

    @Override
    protected void buildLayout(ContentElement tree) {
        super.buildLayout(tree);
        AllocationCallTreePanel treePanel = (AllocationCallTreePanel) getView();

        tree.add(treePanel.getTreeActions(), ContentElement.TOOLBAR);
        tree.add(treePanel.getButtonFactory(), ContentElement.TOOLBAR);
        tree.addSeparator(ContentElement.TOOLBAR);
    }
}
