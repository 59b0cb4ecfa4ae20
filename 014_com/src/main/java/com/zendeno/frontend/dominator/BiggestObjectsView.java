/*
 * Shows the biggest objects in a tree map and hands each retained reference, with its source
 * object, to the owning BiggestObjectsPage. The constructor subscribes the view to SampleResponse
 * events. fetchObject sends an object request and then blocks on the shared lock.
 * profilingDataAvailable releases it once a SampleResponse arrives and has been stored as the page
 * summary. getNodeFilter turns the page's grouping options into rules for which path nodes are
 * visible and which are selectable.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.ColumnSet;
import com.zendeno.core.comm.event.ProfilingEvent;
import com.zendeno.core.snapshot.SampleResponse;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.frontend.pathtogc.PathNodeFilter;
import com.zendeno.frontend.pathtogc.PathViewType;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractObjectView;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;

import java.util.Collection;

/**
 * View of the biggest objects including their dominated successor in a tree hierarchy.
 */
public class BiggestObjectsView extends AbstractObjectView {

    public BiggestObjectsView(BiggestObjectsPage owner) {
        super(owner);

        // This registration routes SampleResponse events to profilingDataAvailable, which is where
        // this class releases threads waiting in fetchObject.
        getPresenter().getEventHub().register(SampleResponse.class, this);
    }

    protected BiggestObjectsPage getController() {
        return (BiggestObjectsPage) super.getOwner();
    }

    @Override
    protected boolean showsTreeMap() {
        return true;
    }

    @Override
    protected boolean supportsSearch() {
        return false;
    }

    @Override
    public PathViewType getViewType() {
        return PathViewType.BIGGEST_OBJECTS;
    }

    @Override
    protected void configureColumns(ColumnSet columns) {
    }

    @Override
    protected void attachNode(ReferenceTreeNode node, BaseTreeModel object) {
    }

    @Override
    protected void attachReferences(Collection<ObjectReference> references, BaseTreeModel object) {
    }

    @Override
    protected int getPreviewDepth() {
        return 0;
    }

    @Override
    protected void onRowChanged(int row) {
    }

    @Override
    protected boolean supportsSelectAll() {
        return false;
    }

    @Override
    protected void addReference(ObjectReference reference, BaseTreeModel srcObject) {
        // References are not attached to this view's own tree; each one goes to the page together
        // with its source object.
        getController().putRetainedNode(reference, srcObject);
    }

    /**
     * Blocks the caller until a SampleResponse arrives. The request is sent while the lock is
     * held, and wait releases the lock so that profilingDataAvailable can enter its synchronized
     * block and notify. An interrupt ends the wait without rethrowing.
     */
    public void fetchObject(BaseTreeModel parent) {
        synchronized (lock) {
            getPresenter().getEventHub().requestObject(parent);
            try {
                lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent data) {
        // The class is compared exactly, so a subclass of SampleResponse is not handled here and
        // goes to the superclass.
        if (data.getData().getClass() == SampleResponse.class) {
            SampleResponse sampleResponse = (SampleResponse) data.getData();
            // The summary is stored before waiters are woken, so a thread returning from
            // fetchObject can already read it.
            getController().setSummary(sampleResponse);
            synchronized (lock) {
                lock.notifyAll();
            }

            // A failed response still wakes the waiters first; the error is reported afterwards.
            if (sampleResponse.isFailed())
                getErrorReporter().reportError(sampleResponse, "Error finding dominated successors");
        } else
            super.profilingDataAvailable(data);
    }

    @Override
    public PathNodeFilter getNodeFilter() {
        // The options object is fetched once here, and the returned filter keeps querying that
        // same object.
        GroupingOptions options = getController().getHeapContext().getGroupingOptions();
        return new PathNodeFilter() {
            @Override
            public boolean isVisibleAt(int depth) {
                // Class grouping hides nodes at every depth. Class loader grouping hides depths 0
                // and 1, so depth 2 is the first visible one. With no grouping, every depth is
                // visible.
                if (options.isGroupByClass())
                    return false;
                else if (options.isGroupByClassLoader())
                    return depth > 1;
                else
                    return true;
            }

            @Override
            public boolean isSelectableAt(int depth) {
                return options.isGroupByClassLoader() && depth == 1;
            }

            @Override
            public boolean isActive() {
                return options.isGroupByClass();
            }
        };
    }

    @Override
    protected AbstractTreeView getOwner() {
        return getController();
    }

}
