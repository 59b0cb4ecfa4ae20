/*
 * Base for call tree views whose options panel can collapse recursions. When the panel's box is
 * checked, the root becomes the result's collapsed recursion node instead of the regular root.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.ViewedNode;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;

public abstract class CollapseViewBase<R extends ViewedNode, D extends CollapseOptionsPanel<R>> extends AbstractCallTreeView<R, D> {
    public CollapseViewBase(AbstractSection section, TreeNodeItem item, NodeAction action) {
        super(section, item, action);
    }

    @Override
    protected CallTreeNode2 getRootNode(R result) {
        return isCollapsed() ? result.getRecursions().getCollapsedNode() : super.getRootNode(result);
    }

    @Override
    public boolean isCollapseEnabled() {
        return true;
    }

    protected boolean isCollapsed() {
        // Casts to the raw panel type, so the options panel must be a CollapseOptionsPanel.
        return ((CollapseOptionsPanel) getOptionsPanel()).isCollapsed();
    }
}
