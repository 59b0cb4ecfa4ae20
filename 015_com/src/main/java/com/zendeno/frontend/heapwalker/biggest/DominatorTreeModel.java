/*
 * Reference tree model whose root is a DominatorTreeNode with no entry. The short constructor
 * turns on tree-map mode exactly when the owning panel currently shows DisplayMode.TREE_MAP.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.ui.components.modes.DisplayMode;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceTreeModel;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceTreeNode;

public class DominatorTreeModel extends ReferenceTreeModel {
    public DominatorTreeModel(BiggestObjectsPanel owner, boolean treeMapMode) {
        super(owner, treeMapMode);
    }

    public DominatorTreeModel(BiggestObjectsPanel owner) {
        this(owner, owner.getDisplayMode() == DisplayMode.TREE_MAP);
    }

    @Override
    protected ReferenceTreeNode createRootNode() {
        return new DominatorTreeNode(null, this);
    }
}
