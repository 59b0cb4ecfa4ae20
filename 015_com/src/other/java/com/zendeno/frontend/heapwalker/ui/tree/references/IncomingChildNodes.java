/*
 * Reference source for an incoming tree that can have several roots and countable children. The
 * child count is the entry's getChildCount(), or 0 for a null entry.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.heapwalker.ui.views.references.TreeKind;

/**
 * The root node for incoming references in a tree view.
 */
public class IncomingChildNodes extends IncomingTreeBase {
    public IncomingChildNodes(ReferenceTreeView graphView) {
        super(graphView);
    }

    @Override
    public int countChildren(HeapEntry entry) {
        return entry != null ? entry.getChildCount() : 0;
    }

    @Override
    protected boolean isSingleRoot() {
        return false;
    }

    @Override
    protected boolean isCountable() {
        return true;
    }

    @Override
    protected boolean isIncomingMode() {
        return true;
    }

    @Override
    public TreeKind getTreeKind() {
        return TreeKind.TREE_INCOMING;
    }
}
