/*
 * Abstract graph view of monitor contention. Each MonitorEntry becomes an edge from its waiting or
 * blocked thread's node to its monitor's node. An owning edge from the owner thread's node is
 * added when the owner id is nonzero. rebuildGraph reads the monitors list under monitorLock,
 * rebuilds nodes and edges through caches that survive between rebuilds, and schedules
 * refreshGraph on the event thread. The dirty flag records whether any node or edge was created or
 * relabelled, which decides whether layoutGraph runs. Mouse events on an edge open a
 * MonitorEdgePopup for that edge's entries, and writeHtml exports the same list as an HTML table.
 */
package com.zendeno.frontend.monitor.popup;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.messages.ProfilingUpdate;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.core.events.RecordFilter;
import com.zendeno.core.util.collections.primitive.IndexedList;
import com.zendeno.core.util.collections.primitive.HotspotMap;
import com.zendeno.core.util.collections.primitive.LongKeyMap;
import com.zendeno.core.util.collections.primitive.LongKeyHashMap;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.display.base.graph.GraphNodeModel;
import com.zendeno.frontend.display.base.graph.GraphView;
import com.zendeno.frontend.monitor.labels.MonitorLabels;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

import d.c.r;
import d.c.s;
import d.f.e.a.an;
import d.i.af;
import d.j.bf;
import d.j.bo;
import d.j.dr;
import d.j.ej;
import d.j.gt;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MonitorViewBase extends GraphView<MainWindow, GraphNodeModel>
{
    /**
     * Thread id to node and monitor id to node. These caches outlive rebuildGraph and are cleared
     * only by reset.
     */
    protected LongKeyMap<r> threadNodes = new LongKeyHashMap<>();
    protected IndexedList<r> monitorNodes = new HotspotMap<>();
    /**
     * Edge to the MonitorEdge collecting every entry drawn on that edge. It is cleared at each
     * rebuild, so it covers only the current monitors.
     */
    private HashMap<d.c.f, MonitorEdge> nodeInfo = new HashMap<>();
    /**
     * Separate edge caches per kind. An owning edge and a waiting or blocked edge for the same
     * MonitorKey therefore stay distinct.
     */
    private HashMap<MonitorKey, d.c.f> owningEdges = new HashMap<>();
    private HashMap<MonitorKey, d.c.f> waitingEdges = new HashMap<>();
    private HashMap<MonitorKey, d.c.f> blockedEdges = new HashMap<>();
    /**
     * Monitor node to entry, used by updateState. When several entries share a monitor id, the
     * last one in the list wins.
     */
    private HashMap<r, MonitorEntry> monitorByNode = new HashMap<>();
    /**
     * Set while nodes and edges are built and cleared by the deferred refresh after layout. Both
     * steps hold monitorLock.
     */
    protected volatile boolean dirty;
    private d.f.e.r graphLayout;
    private MonitorEntry selectedMonitor;
    private MonitorEdgePopup popup;
    private MonitorEdge selectedNode;
    private RecordFilter stackTraces;

    protected static final Color SELECTED_COLOR = DEFAULT_NODE_COLOR;
    /**
     * Each color is chosen once, at class load, from whether a dark look-and-feel is active.
     */
    protected static final Color WAITING_COLOR = GuiUtils.isDarkLookAndFeel() ? new Color( 43, 61, 89 ) : new Color( 195, 212, 240 );
    protected static final Color BLOCKING_COLOR = GuiUtils.isDarkLookAndFeel() ? new Color( 121, 59, 55 ) : new Color( 223, 166, 148 );
    protected static final Color BLOCKED_EDGE_COLOR = GuiUtils.isDarkLookAndFeel() ? new Color( 129, 54, 50 ) : new Color( 190, 0, 0 );
    protected static final Color OWNING_EDGE_COLOR = GuiUtils.isDarkLookAndFeel() ? new Color( 102, 78, 0 ) : new Color( 212, 163, 0 );

    /**
     * Read by rebuildGraph under monitorLock and iterated by writeHtml.
     */
    protected List<MonitorEntry> monitors = new ArrayList<>();
    protected final Object monitorLock = new Object();
    protected long sampleTime;

    public abstract void updateFromProfilingData( ProfilingUpdate um );

    public MonitorViewBase( MonitorTabPanel<?> tab )
    {
        super( tab, 0 );
    }

    public HashMap<d.c.f, MonitorEdge> getNodeInfo()
    {
        return nodeInfo;
    }

    public LongKeyMap<r> getThreadNodes()
    {
        return threadNodes;
    }

    public IndexedList<r> getMonitorNodes()
    {
        return monitorNodes;
    }

    @Override
    protected void onInit()
    {
    }

    public MonitorTabPanel getTab()
    {
        return (MonitorTabPanel)getOwnerPanel();
    }

    public MonitorEdge getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * Stored only for writeHtml, which passes it to getStackTrace and getOwnerStackTrace.
     */
    public void setStackTraces( RecordFilter stackTraces )
    {
        this.stackTraces = stackTraces;
    }

    @Override
    protected bo createGraph()
    {
        return new bo();
    }

    protected void rebuildGraph()
    {
        beginUpdate();

        synchronized( monitorLock )
        {
            // Every edge and node present before the rebuild is recorded in these sets.
            // layoutGraph later copies stored layout values only for cells absent from them.
            Set<d.c.f> dirtyEdges = new HashSet<>();
            Set<r> dirtyNodes = new HashSet<>();
            d.c.g it = graph.s();
            while( it.d() )
            {
                d.c.f gc = it.h();
                dirtyEdges.add( gc );
                graph.c( gc );
                it.b();
            }
            s itn = graph.r();
            while( itn.d() )
            {
                r gn = itn.k();
                dirtyNodes.add( gn );
                removeNode( gn );
                itn.b();
            }
            nodeInfo.clear();
            monitorByNode.clear();
            // Example: two entries with id 5, threads 1 and 2, and owner 3 give thread nodes 1, 2
            // and 3 and one monitor node 5. They also give edges keyed (1,5) and (2,5) and a
            // single owning edge keyed (3,5) whose MonitorEdge collects both entries.
            for( MonitorEntry monitor : monitors )
            {
                // This local holds the monitor id, which is the second half of every MonitorKey
                // built below.
                int timer = monitor.getId();
                r threadNode = getThreadNode( monitor.getThreadId() );
                r monitorNode = getMonitorNode( monitor );
                monitorByNode.put( monitorNode, monitor );
                getMonitorEdge( new MonitorKey( monitor.getThreadId(), timer ), threadNode, monitorNode, monitor );
                if( monitor.getOwnerId() != 0 )
                {
                    r owner = getThreadNode( monitor.getOwnerId() );
                    getOwningEdge( new MonitorKey( monitor.getOwnerId(), timer ), owner, monitorNode, monitor );
                }
            }
            onGraphBuilt();
            // Sorting waits until all entries are added, and only edges holding more than one
            // entry are sorted by MonitorEntry.ENTRY_ORDER.
            for( MonitorEdge monitorEdge : nodeInfo.values() )
            {
                if( monitorEdge.getEntries().size() > 1 )
                {
                    monitorEdge.getEntries().sort( MonitorEntry.ENTRY_ORDER );
                }
            }
            // Scheduled while the lock is still held, but it runs later and takes the lock again,
            // so it cannot overlap with a rebuild.
            refreshGraph( dirtyEdges, dirtyNodes );
        }
    }

    private void refreshGraph( final Set<d.c.f> dirtyEdges, final Set<r> dirtyNodes )
    {
        // On the event thread, layout runs only if something was created or relabelled since the
        // last refresh. The graph is then set on the view, offset and fitted in every case.
        SwingUtils.runLater( () ->
        {
            synchronized( monitorLock )
            {
                if( isDirty() )
                {
                    layoutGraph( graph, dirtyNodes, dirtyEdges );
                    dirty = false;
                }
                graphView.setGraph( graph );
                graphView.applyLayout();
                graphView.setOffset( 20, 30 );
                graphView.fitToView();
            }
        } );
    }

    protected boolean isDirty()
    {
        return dirty;
    }

    /**
     * Two branches. With an existing layout and a nonempty dirtyNodes set, stored values for cells
     * outside the dirty sets are collected into cvm and handed to the graph before relayout.
     * Otherwise a new layout object is created and configured. The first call always takes the
     * second branch because graphLayout starts null.
     */
    private void layoutGraph( bo graph, Set<r> dirtyNodes, Set<d.c.f> dirtyEdges )
    {
        if( ( graphLayout != null ) && !dirtyNodes.isEmpty() )
        {
            // keep the previous layout values of cells that were already present
            an layoutData = graphLayout.O();
            d.c.d_2 cvm = af.c( new HashMap<>() );
            d.c.g itc = this.graph.s();
            while( itc.d() )
            {
                d.c.f gc = itc.h();
                if( !dirtyEdges.contains( gc ) )
                {
                    cvm.a( gc, layoutData.b( gc ) );
                }
                itc.b();
            }
            s itn = this.graph.r();
            while( itn.d() )
            {
                r graphNode = itn.k();
                if( !dirtyNodes.contains( graphNode ) )
                {
                    cvm.a( graphNode, layoutData.a( graphNode ) );
                }
                itn.b();
            }
            graph.a( d.f.e.r.m, cvm );
            graphLayout.e( (byte)0 );
        }
        else
        {
            graphLayout = new d.f.e.r();
            graphLayout.a( (byte)1 );
            graphLayout.b( 60.0 );
            graphLayout.c( 30.0 );
            graphLayout.e( 30.0 );
        }
        d.c.g itg = this.graph.s();
        while( itg.d() )
        {
            d.c.f gc = itg.h();
            graph.k( gc ).e();
            graph.k( gc ).b();
            itg.b();
        }

        graphLayout.b_( graph );
        graph.b( 50.0, 50.0 );
    }

    /**
     * Blocked and waiting entries use separate caches, and a new edge's style follows the entry's
     * blocked flag and sets dirty. A cached edge missing from the graph is handed back to it. If
     * that throws IllegalArgumentException, the key is dropped and the single recursive call then
     * takes the creation branch.
     */
    private d.c.f getMonitorEdge( MonitorKey key, r source, r target, MonitorEntry monitor )
    {
        HashMap<MonitorKey, d.c.f> map = monitor.isBlocked() ? blockedEdges : waitingEdges;
        d.c.f edge = map.get( key );
        if( edge == null )
        {
            edge = graph.a( source, target );
            map.put( key, edge );
            bf attrs = graph.k( edge );
            if( monitor.isBlocked() )
            {
                attrs.b( d.j.k.b );
                attrs.a( ej.h );
                attrs.a( BLOCKED_EDGE_COLOR );
            }
            else
            {
                attrs.b( d.j.k.b );
                attrs.a( ej.a );
                attrs.a( OWNING_EDGE_COLOR );
            }
            dirty = true;
        }
        else if( !graph.j( edge ) )
        {
            try
            {
                graph.d( edge );
            }
            catch( IllegalArgumentException e )
            {
                map.remove( key );
                return getMonitorEdge( key, source, target, monitor );
            }
        }

        // EdgeType.typeOf records the entry's kind in the MonitorEdge; owning edges pass OWNING
        // instead.
        addToNode( monitor, EdgeType.typeOf( monitor ), edge );

        return edge;
    }

    /**
     * The first entry on an edge creates its MonitorEdge through the overridable createEdge. Later
     * entries in the same rebuild are appended, which is how one edge lists several monitors.
     */
    private void addToNode( MonitorEntry monitor, EdgeType edgeType, d.c.f edge )
    {
        MonitorEdge me = nodeInfo.get( edge );
        if( me == null )
        {
            me = createEdge( monitor, edgeType );
            nodeInfo.put( edge, me );
        }
        else
        {
            me.addEntry( monitor );
        }
    }

    protected MonitorEdge createEdge( MonitorEntry monitor, EdgeType edgeType )
    {
        return new MonitorEdge( monitor, edgeType, getFrontend() );
    }

    protected MainWindow getFrontend()
    {
        return (MainWindow)getOwnerPanel().getFrontend();
    }

    /**
     * Same create-or-reuse pattern as getMonitorEdge but with a single cache. Only one attribute
     * is set at creation, compared with three on waiting or blocked edges.
     */
    private d.c.f getOwningEdge( MonitorKey key, r owner, r monitorNode, MonitorEntry monitor )
    {
        d.c.f edge = owningEdges.get( key );
        if( edge == null )
        {
            edge = graph.a( owner, monitorNode );
            owningEdges.put( key, edge );
            graph.k( edge ).b( d.j.k.b );
            dirty = true;
        }
        else if( !graph.j( edge ) )
        {
            try
            {
                graph.d( edge );
            }
            catch( IllegalArgumentException e )
            {
                owningEdges.remove( key );
                return getOwningEdge( key, owner, monitorNode, monitor );
            }
        }

        addToNode( monitor, EdgeType.OWNING, edge );

        return edge;
    }

    /**
     * A new thread node is labelled with the unstyled describeThread text and sized to the label.
     * A value read back below 100.0 is then raised to 100.0, so 80 becomes 100 while 140 stays.
     */
    private r getThreadNode( long threadId )
    {
        r node = threadNodes.get( threadId );
        if( node == null )
        {
            node = graph.e();
            gt nodeAttrs = graph.l( node );

            nodeAttrs.z().b( "QuickSearch" );
            setNodeLabel( nodeAttrs, MonitorLabels.describeThread( getProfiler(), threadId, false ) );
            adjustNodeSize( nodeAttrs );
            if( nodeAttrs.bU_() < 100.0 )
            {
                nodeAttrs.f( 100.0 );
            }
            nodeAttrs.g( 30.0 );

            nodeAttrs.a( WAITING_COLOR );

            threadNodes.put( threadId, node );
            dirty = true;
        }
        else if( !graph.i( node ) )
        {
            try
            {
                graph.d( node );
            }
            catch( IllegalArgumentException e )
            {
                threadNodes.remove( threadId );
                return getThreadNode( threadId );
            }
            gt nodeAttrs = graph.l( node );
            // A reused node whose label is blank after trimming, as describeThread returns for
            // thread id 0, is relabelled and resized. It also sets dirty so that layout runs
            // again.
            if( nodeAttrs.y().trim().equals( "" ) )
            {
                setNodeLabel( nodeAttrs, MonitorLabels.describeThread( getProfiler(), threadId, false ) );
                adjustNodeSize( nodeAttrs );
                if( nodeAttrs.bU_() < 100.0 )
                {
                    nodeAttrs.f( 100.0 );
                }
                nodeAttrs.g( 30.0 );

                dirty = true;
            }
        }
        return node;
    }

    /**
     * Keyed by monitor id only, so entries sharing an id share one node labelled from the entry
     * that created it. Unlike thread nodes, a reused monitor node is never relabelled.
     */
    private r getMonitorNode( MonitorEntry monitor )
    {
        r node = monitorNodes.get( monitor.getId() );
        if( node == null )
        {
            node = graph.e();
            gt nodeAttrs = graph.l( node );

            nodeAttrs.z().b( "QuickSearch" );
            nodeAttrs.a( SELECTED_COLOR );
            setNodeLabel( nodeAttrs, MonitorLabels.describeMonitor( getProfiler(), monitor ) );
            nodeAttrs.g( 45.0 );
            adjustNodeSize( nodeAttrs );
            monitorNodes.put( monitor.getId(), node );

            dirty = true;
        }
        else if( !graph.i( node ) )
        {
            try
            {
                graph.d( node );
            }
            catch( IllegalArgumentException e )
            {
                monitorNodes.remove( monitor.getId() );
                return getMonitorNode( monitor );
            }
        }
        return node;
    }

    @Override
    protected boolean isSelectable()
    {
        return false;
    }

    private FrameContext getProfiler()
    {
        return getFrontend().getContext();
    }

    /**
     * Clears every cache and the cells, sets dirty, and schedules a refresh with empty sets. Empty
     * sets send layoutGraph down its branch that creates a new layout object.
     */
    public void reset()
    {
        threadNodes.clear();
        monitorNodes.clear();
        owningEdges.clear();
        nodeInfo.clear();
        waitingEdges.clear();
        blockedEdges.clear();
        clearCells();
        monitorByNode.clear();
        clearOwnerStatus();
        dirty = true;
        refreshGraph( new HashSet<>(), new HashSet<>() );
    }

    protected void onGraphBuilt()
    {
    }

    @Override
    protected void applySelection( r node, GraphNodeModel segmentNode, boolean doubleClick )
    {
    }

    @Override
    protected GraphNodeModel createModel()
    {
        return null;
    }

    /**
     * Each entry gets a header row stating blocked or waiting, the id, the object's class and a
     * duration from the session sample time to the entry's start. The waiting thread's stack trace
     * follows, then the owner's stack trace in a second column only when the owner id is nonzero.
     */
    @Override
    public void writeHtml( PrintWriter pw, File destination )
    {
        pw.print( "<br /><br />" );
        pw.print( "<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">" );
        for( MonitorEntry me : monitors )
        {
            pw.print( "<tr><td valign=\"top\" colspan=\"2\">" );
            if( me.isBlocked() )
            {
                pw.print( "Blocked on" );
            }
            else
            {
                pw.print( "Waiting for" );
            }
            pw.print( " monitor id <b>" + me.getId() + "</b> (a " + MonitorLabels.describeObject( getProfiler(), me ) + ")" );
            pw.print( " since " + DurationFormat.formatDuration( me.getStart() - ( (MainWindow)getOwnerPanel().getParentGroup().getFrontend() ).getSession().getSampleTime(), true, DurationFormat.Resolution.MICROSECONDS ) );
            pw.println( "</td></tr>" );
            // Without an owner the cell spans both columns, since no owner column follows.
            if( me.getOwnerId() == 0 )
            {
                pw.print( "<tr><td valign=\"top\" colspan=\"2\">" );
            }
            else
            {
                pw.print( "<tr><td valign=\"top\">" );
            }
            pw.print( "Waiting thread: <b>" + MonitorLabels.describeThread( getProfiler(), me.getThreadId(), false ) + "</b></br>" );
            pw.print( CallTreeModelBuilder.formatStackTrace( getProfiler(), me.getStackTrace( stackTraces ), "<br>", true ) );
            if( me.getOwnerId() != 0 )
            {
                pw.print( "</td><td valign=\"top\">" );
                pw.print( "Owning thread: <b>" + MonitorLabels.describeThread( getProfiler(), me.getOwnerId(), false ) + "</b></br>" );
                pw.print( CallTreeModelBuilder.formatStackTrace( getProfiler(), me.getOwnerStackTrace( stackTraces ), "<br>", true ) );
            }
            pw.print( "</td></tr>" );
            pw.print( "<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">" );
            pw.println( "</td></tr>" );
        }
        pw.println( "</table>" );
    }

    public MonitorEntry getSelectedMonitor()
    {
        return selectedMonitor;
    }

    @Override
    protected void updateState( boolean fromMouse )
    {
        // A selected thread node has no entry in monitorByNode, so the heap walker action is
        // disabled. The action is enabled only for a monitor node while the session is connected.
        r selectedCell = getSelectedNodeCell();
        selectedMonitor = monitorByNode.get( selectedCell );
        getTab().getActionButton().setEnabled( ( selectedMonitor != null ) && getFrontend().getSession().isConnected() );
    }

    @Override
    protected boolean isPopupShowing()
    {
        return ( popup != null ) && popup.isPopupVisible();
    }

    @Override
    protected void onNodeMouse( dr selection, MouseEvent e )
    {
        showNodePopup( selection.o(), e.getX(), e.getY() );
    }

    /**
     * A second call for the same edge returns early, so the popup is not reopened while the
     * pointer stays on one edge. Moving to another edge updates a hovered, visible popup in place
     * and otherwise shows it at the screen position of the view plus x and y. A position without
     * an edge hides the popup.
     */
    public void showNodePopup( d.c.f nodeUnderMouse, int x, int y )
    {
        boolean wasShowing = ( popup != null ) && popup.isHovered();
        MonitorEdge monitorEdge = nodeInfo.get( nodeUnderMouse );
        boolean selectedNodeChanged = monitorEdge != selectedNode;
        this.selectedNode = monitorEdge;
        if( this.selectedNode != null )
        {
            if( !selectedNodeChanged )
            {
                return;
            }
            if( popup == null )
            {
                popup = createPopup();
            }
            Point location = graphView.getLocationOnScreen();
            if( wasShowing && popup.isPopupVisible() )
            {
                popup.updateContents();
            }
            else
            {
                popup.showPopup( location.x + x, location.y + y );
            }
        }
        else
        {
            hidePopup();
        }
    }

    public void hidePopup()
    {
        // A hovered popup is left open.
        if( ( popup != null ) && popup.isPopupVisible() && !popup.isHovered() )
        {
            popup.hidePopup();
        }
    }

    protected MonitorEdgePopup createPopup()
    {
        return new MonitorEdgePopup( this );
    }

    /**
     * Value key for the edge caches; equals and hashCode both use both fields. The objectId field
     * receives a thread id, either the waiting thread's or the owner's, from rebuildGraph.
     */
    private static class MonitorKey
    {
        private long objectId;
        private int monitorId;

        public MonitorKey( long objectId, int monitorId )
        {
            this.objectId = objectId;
            this.monitorId = monitorId;
        }

        @Override
        public boolean equals( Object o )
        {
            if( this == o )
            {
                return true;
            }
            if( ( o == null ) || ( getClass() != o.getClass() ) )
            {
                return false;
            }

            MonitorKey that = (MonitorKey)o;

            if( objectId != that.objectId )
            {
                return false;
            }
            if( monitorId != that.monitorId )
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            // The long is folded by XOR of its halves, then combined with the monitor id. For
            // example, objectId 1 and monitorId 5 give 31 * 1 + 5 = 36.
            int result = (int)( objectId ^ ( objectId >>> 32 ) );
            result = ( 31 * result ) + monitorId;
            return result;
        }
    }
}
