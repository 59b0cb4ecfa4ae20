/*
 * Connects the generic object-view loader to a reference view. The node limit is read from and
 * written to the owning view's settings, and loaded entries, entry collections and entry trees are
 * forwarded to that view. After loading, the view's expansion is reapplied and more data is
 * requested. The owner given to the constructor is cast back to AbstractReferenceView on every
 * access. Subclasses supply only the per-item reference count and the direction details.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.WaitDialog;
import com.zendeno.core.snapshot.CollectionData;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.heapwalker.tree.AbstractObjectView;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;

import java.util.Collection;

import javax.swing.SwingUtilities;

public abstract class ChildrenProvider extends AbstractObjectView
{
    protected ChildrenProvider(AbstractReferenceView incomingView)
    {
        super(incomingView);
    }

    public abstract int getReferenceCount(HeapItem target);

    protected AbstractReferenceView getIncomingView()
    {
        return (AbstractReferenceView)super.getOwner();
    }

    @Override
    protected int getNodeLimit()
    {
        return getIncomingView().getViewSettings().getMaxNodes();
    }

    @Override
    protected void setNodeLimit(int maxNodes)
    {
        getIncomingView().getViewSettings().setMaxNodes(maxNodes);
    }

    @Override
    protected void addEntry(HeapEntry entry, HeapItem node)
    {
        getIncomingView().addInstance(entry, node);
    }

    @Override
    protected void addEntries(Collection<HeapEntry> instances, HeapItem node)
    {
        getIncomingView().addInstances(instances, node);
    }

    @Override
    protected void addEntryTree(TreeNode2<HeapEntry> entryTree, HeapItem node)
    {
        getIncomingView().expandRecursive(entryTree, node);
    }

    /**
     * Posted to the Swing event thread because it changes tree expansion; the wait dialog argument
     * is not used.
     */
    @Override
    protected void loadingFinished(WaitDialog waitDialog)
    {
        SwingUtilities.invokeLater(() -> getIncomingView().applyExpansion(false));
    }

    /**
     * The superclass handles the collection data first; only then is the view asked to load more.
     */
    @Override
    protected void dataLoaded(CollectionData collectionData)
    {
        super.dataLoaded(collectionData);
        getIncomingView().loadMore();
    }

    /**
     * Narrows the owner type to the reference view passed to the constructor.
     */
    @Override
    protected ObjectSetTreeView getOwner()
    {
        return getIncomingView();
    }
}
