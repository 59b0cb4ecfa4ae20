/*
 * Presents the biggest-objects view as an object tree whose data comes through a presenter, which
 * is the inherited tree view cast to HeapViewPresenter. The constructor subscribes to
 * dominated-successor results on the connection's data channel. fetchAndWait sends a request and
 * blocks on the shared lock until profilingDataAvailable stores the result in the presenter and
 * wakes the waiter. History and filtering are off, the reference-adding hooks do nothing, and the
 * path filter follows the grouping options.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.core.config.notifications.ProfilingEvent;
import com.zendeno.core.config.results.DominatedSuccessorsResult;
import com.zendeno.core.events.ClassDescriptor2;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.references.PathFilter;
import com.zendeno.frontend.references.ViewType;
import com.zendeno.frontend.treeview.AbstractObjectTreeView;
import com.zendeno.frontend.views.heapwalker.objects.references.treeview.ObjectTreeView;

import java.util.Collection;

public class BiggestObjectsView extends ObjectTreeView
{
    public BiggestObjectsView( HeapViewPresenter objectSet )
    {
        super( objectSet );
        // Results reach profilingDataAvailable below only through this registration; without it
        // nothing would call notifyAll for a thread waiting in fetchAndWait.
        getConnection().getDataChannel().addListener( DominatedSuccessorsResult.class, this );
    }

    protected HeapViewPresenter getObjectSet()
    {
        // Calls super.getTreeView() explicitly because getTreeView is overridden below to return
        // this method's value, so going through the override would recurse without end. The cast
        // requires the tree view to be a HeapViewPresenter.
        return (HeapViewPresenter) super.getTreeView();
    }

    @Override
    protected boolean hasDominatorTree()
    {
        return true;
    }

    @Override
    protected boolean supportsHistory()
    {
        return false;
    }

    @Override
    public ViewType getViewType()
    {
        return ViewType.BIGGEST_OBJECTS;
    }

    @Override
    protected void customizeProgress( ProgressDialog dialog )
    {
    }

    @Override
    protected void addReferenceGroup( ClassDescriptor2<ReferencePath> classDescriptor,
            HeapItem selectedItem )
    {
    }

    @Override
    protected void addReferences( Collection<ReferencePath> items,
            HeapItem selectedItem )
    {
    }

    @Override
    protected int getFilterIndex()
    {
        return 0;
    }

    @Override
    protected void setFilterIndex( int filterIndex )
    {
    }

    @Override
    protected boolean isFilterable()
    {
        return false;
    }

    @Override
    protected void handleReferenceSelection( ReferencePath referencePath, HeapItem selectedItem )
    {
        getObjectSet().showReferencePath( referencePath, selectedItem );
    }

    public void fetchAndWait( HeapItem object )
    {
        // The request is sent while lock is held, so a handler on another thread, which also
        // synchronizes on lock, can only notify after wait has released it. An interrupt ends the
        // wait silently and the method returns.
        synchronized ( lock )
        {
            getConnection().getDataChannel().requestDominatedSuccessors( object );
            try
            {
                lock.wait();
            }
            catch ( InterruptedException e )
            {
            }
        }
    }

    @Override
    public void profilingDataAvailable( ProfilingEvent event )
    {
        // Compares exact classes, so an instance of a DominatedSuccessorsResult subclass is passed
        // to the superclass handler instead.
        if ( event.getData().getClass() == DominatedSuccessorsResult.class )
        {
            DominatedSuccessorsResult result = (DominatedSuccessorsResult) event.getData();
            getObjectSet().setDominatedSuccessors( result );
            // Waiters are woken after the presenter has the result and before any error is shown,
            // so fetchAndWait returns for a failed request too.
            synchronized ( lock )
            {
                lock.notifyAll();
            }
            if ( result.hasError() )
                getErrorHandler().showError( result,
                        FrontendMessages.getMessage( "dominated.successors.error.alert" ) );
        }
        else
            super.profilingDataAvailable( event );
    }

    @Override
    public PathFilter createPathFilter()
    {
        // The filter keeps the options object read here. Example with class loader grouping: real
        // segments 0 and 1 are rejected, 2 and later accepted, and display segment 1 is excluded.
        final GroupingOptions options = getObjectSet().getContext().getGroupingOptions();
        return new PathFilter()
        {
            @Override
            public boolean accepts( int realSegmentIndex )
            {
                // Class grouping is tested first: when it is on, every segment is rejected and
                // isEnabled returns true, even if class loader grouping is also set.
                if ( options.isGroupByClass() )
                    return false;
                else if ( options.isGroupByClassLoader() )
                    return realSegmentIndex > 1;
                else
                    return true;
            }

            @Override
            public boolean isExcluded( int displaySegmentIndex )
            {
                return options.isGroupByClassLoader() && displaySegmentIndex == 1;
            }

            @Override
            public boolean isEnabled()
            {
                return options.isGroupByClass();
            }
        };
    }

    @Override
    protected AbstractObjectTreeView getTreeView()
    {
        return getObjectSet();
    }
}
