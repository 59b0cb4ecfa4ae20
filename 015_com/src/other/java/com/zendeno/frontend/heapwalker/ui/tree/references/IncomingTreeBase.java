/*
 * Shared base for incoming reference trees. It forwards the limit and every added reference to the
 * ReferenceTreeView it was built with, so that view owns the settings and the tree contents.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.TaskResult;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceCollection;
import com.zendeno.core.heap.ReferenceEntry;
import com.zendeno.frontend.heapwalker.ui.views.references.common.TreeBase;
import com.zendeno.frontend.heapwalker.ui.views.references.common.TreeNodeOwner;

import java.util.Collection;

import javax.swing.SwingUtilities;

/**
 * Base class for incoming reference trees.
 */
public abstract class IncomingTreeBase extends TreeBase {
    protected IncomingTreeBase(ReferenceTreeView treeView) {
        super(treeView);
    }

    public abstract int countChildren(HeapEntry entry);

    protected ReferenceTreeView getIncomingView() {
        // The cast is safe because the constructor only accepts a ReferenceTreeView.
        return (ReferenceTreeView) super.getTreeView();
    }

    @Override
    protected int getLimit() {
        // The limit lives in the view's settings, so setLimit and getLimit read and write the same
        // shared value.
        return getIncomingView().getSettings().getLimit();
    }

    @Override
    protected void setLimit(int t) {
        getIncomingView().getSettings().setLimit(t);
    }

    @Override
    protected void addReference(ReferenceEntry child, HeapEntry entry) {
        getIncomingView().addReference(child, entry);
    }

    @Override
    protected void addReferences(Collection<ReferenceEntry> incomingReferences, HeapEntry entry) {
        getIncomingView().addReferences(incomingReferences, entry);
    }

    @Override
    protected void addReferences(ReferenceCollection<ReferenceEntry> t, HeapEntry entry) {
        getIncomingView().addReferences(t, entry);
    }

    @Override
    protected void refreshLater(TaskResult result) {
        // The result is not used; the refresh is queued on the Swing event thread, so callers may
        // run on any thread.
        SwingUtilities.invokeLater(() -> getIncomingView().refreshTree(false));
    }

    @Override
    protected TreeNodeOwner getTreeView() {
        return getIncomingView();
    }
}
