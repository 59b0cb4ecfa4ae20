/*
 * A path view panel that draws references as a graph. It forwards reference additions, recursive
 * expansion, refreshes and layout runs to the tab's ReferenceGraphView. Its flags (show object
 * ids, shorten packages) and its depth limit are stored in the session's reference settings.
 * pendingLayout carries one layout edit: setPendingLayout stores it, every add call passes it on,
 * and onLayoutStart applies it and clears it. Additions made after a layout has started therefore
 * pass null.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ProgressDisplay;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views4.GraphView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.PathViewBase;
import com.zendeno.frontend.pathtogc.PathViewType;
import com.zendeno.view.HeapWalkerReferencesSettings;

import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class ObjectGraphPanel extends PathViewBase
{
    private ReferenceGraphTab tab;
    /**
     * Volatile so a value written on one thread is seen by a thread that later reads it; it is set
     * through setPendingLayout and cleared in onLayoutStart.
     */
    private volatile ReferenceGraphView.GraphUndoableEdit pendingLayout;

    public ObjectGraphPanel( GraphView context, ReferenceGraphTab tab )
    {
        super( context, tab );
        this.tab = tab;
    }

    @Override
    protected boolean isShowObjectIds()
    {
        return getSessionOptions().isShowObjectIdsInGraph();
    }
    @Override
    public void setShowObjectIds( boolean show )
    {
        getSessionOptions().setShowObjectIdsInGraph( show );
    }

    /**
     * Reports the session's shorten-packages-in-graph setting.
     */
    protected boolean isGraphOptionEnabled()
    {
        return getSessionOptions().isShortenPackagesInGraph();
    }

    @Override
    protected boolean supportsPathSearch()
    {
        return true;
    }

    @Override
    protected boolean supportsExport()
    {
        return true;
    }

    @Override
    public List<PathSelection> getPathSelections()
    {
        // Returns null instead of a list of selections.
        return null;
    }

    @Override
    protected boolean supportsFilter()
    {
        return true;
    }

    @Override
    public PathViewType getViewType()
    {
        return PathViewType.GRAPH;
    }

    public HeapWalkerReferencesSettings getSessionOptions()
    {
        // Walks context → owner view → heap walker → frame, and casts the frame to SessionFrame; a
        // frame of any other type throws ClassCastException.
        return ( (SessionFrame) getContext().getOwnerView().getHeapWalker().getFrame() ).getSessionConf().getReferencesSettings();
    }

    @Override
    protected void onLayoutStart( ProgressDisplay display )
    {
        display.setStatusText( "Graph layouting in progress ..." );
        display.show();
        // Applies the pending edit before clearing it, so each edit is applied by one layout start
        // only.
        getGraph().applyLayoutEdit( pendingLayout );
        pendingLayout = null;
        // Rebuilds with false, then queues a refresh on the Swing event thread; it runs after the
        // current event has finished.
        getGraph().rebuildGraph( false );
        SwingUtilities.invokeLater( () -> getGraph().refreshLater() );
    }

    @Override
    protected void refreshContent()
    {
        getGraph().refreshGraph();
    }

    @Override
    protected void expandReferences( ReferenceTreeNode node, BaseTreeModel clientModel )
    {
        // Recursive expansion, single additions and bulk additions all pass the same pending edit,
        // so they share one layout edit until onLayoutStart clears it.
        getGraph().addReferencesRecursive( node, clientModel, pendingLayout );
    }

    @Override
    protected void onReferenceAdded( ObjectReference root, BaseTreeModel clientModel )
    {
        getGraph().addReference( root, clientModel, pendingLayout );
    }

    @Override
    protected void onReferencesAdded( Collection<ObjectReference> nodes, BaseTreeModel clientModel )
    {
        getGraph().addReferences( nodes, clientModel, pendingLayout );
    }

    @Override
    protected int getMaxDepth()
    {
        // The depth limit lives on the tab, which stores it as the session's graph instance limit.
        return this.tab.getMaxDepth();
    }

    @Override
    protected void setMaxDepth( int depth )
    {
        this.tab.setMaxDepth( depth );
    }

    /**
     * Looked up on every call and not cached, so it returns whatever view the tab holds at that
     * time.
     */
    private ReferenceGraphView getGraph()
    {
        return this.tab.getGraphView();
    }

    protected void setPendingLayout( ReferenceGraphView.GraphUndoableEdit mirror )
    {
        pendingLayout = mirror;
    }
}
