/*
 * Draws threads and monitors as a graph built from the events in monitors. Each event gives a
 * thread node and a monitor node joined by a blocked or waiting edge. When the owner id is not 0,
 * an owning edge is added from the owner's thread node. Nodes and edges are cached in maps keyed
 * by thread id, monitor id or MonitorKey, so later rebuilds reuse them, and each edge gathers its
 * events in a MonitorEdge. rebuildGraph runs under lock and sets dirty when anything new appears;
 * the deferred task from scheduleLayout lays the graph out again only while dirty is set.
 */
package com.zendeno.frontend.lockgraph;

import c.c.r;
import c.c.s;
import c.i.af;
import app.canvas.bf;
import app.canvas.bo;
import app.canvas.dr;
import app.canvas.ej;
import app.canvas.gt;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.data.snapshot.DataSnapshot;
import com.zendeno.core.model.DumpContext;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.util.collections.primitive.Cache;
import com.zendeno.core.util.collections.primitive.ChannelRegistry;
import com.zendeno.core.util.collections.primitive.IntKeyedStore;
import com.zendeno.core.util.collections.primitive.NodeMap;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.monitors.MonitorDescriptions;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.graph.view.GraphPanel;
import com.zendeno.frontend.graph.view.GraphUndoEdit;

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

public abstract class BaseLockGraph extends GraphPanel<FrontendContext, GraphUndoEdit> {
    /**
     * Keyed by thread id, so one node serves a thread whether it shows up as a waiter or as an
     * owner.
     */
    protected Cache<r> threadNodes = new NodeMap<>();
    protected ChannelRegistry<r> monitorNodes = new IntKeyedStore<>();
    /**
     * Details per edge for the hover popup; cleared on each rebuild and refilled through
     * registerInfo.
     */
    private HashMap<c.c.f, MonitorEdge> edgeInfos = new HashMap<>();
    /**
     * Edge caches keyed by MonitorKey, one map per kind of edge; owning keys use the owner's
     * thread id. Blocked and waiting edges are kept in separate maps, so one thread can have both
     * kinds of edge to the same monitor.
     */
    private HashMap<MonitorKey, c.c.f> owningEdges = new HashMap<>();
    private HashMap<MonitorKey, c.c.f> waitingEdges = new HashMap<>();
    private HashMap<MonitorKey, c.c.f> blockedEdges = new HashMap<>();
    /**
     * Maps each monitor node to the last event put for it during a rebuild; with two events on
     * monitor 5, the later one in monitors is what a selection reports.
     */
    private HashMap<r, ProfileEvent> nodeMonitors = new HashMap<>();
    /**
     * Set whenever a node or edge is created or a thread label is rebuilt, and cleared after the
     * deferred layout has run.
     */
    protected volatile boolean dirty;
    /**
     * Reused between rebuilds; it is null until the first layout and is replaced whenever the
     * previous rebuild left no nodes.
     */
    private c.f.e.r layout;
    private ProfileEvent selectedMonitor;
    private EdgePanel popup;
    private MonitorEdge selectedInfo;
    private DumpContext dumpContext;
    protected static final Color defaultColor = PANEL_BACKGROUND;
    protected static final Color threadColor = new LightOrDarkColor(new Color(195, 212, 240), new Color(43, 61, 89));
    protected static final Color highlightColor =
            new LightOrDarkColor(new Color(223, 166, 148), new Color(121, 59, 55));
    protected static final Color blockedColor = new LightOrDarkColor(new Color(190, 0, 0), new Color(129, 54, 50));
    protected static final Color ownerColor = new LightOrDarkColor(new Color(212, 163, 0), new Color(102, 78, 0));
    protected List<ProfileEvent> monitors = new ArrayList<>();
    /**
     * Guards monitors and the caches in rebuildGraph, in the deferred layout task and in
     * subclasses that replace monitors.
     */
    protected final Object lock = new Object();
    protected long lastUpdate;

    public BaseLockGraph(LockGraphTab<?> tab) {
        super(tab, 0);
    }

    public abstract void applyData(DataSnapshot data);

    @Override
    protected void installEdgeStyles() {

    }

    public HashMap<c.c.f, MonitorEdge> getEdgeInfos() {
        return edgeInfos;
    }

    public Cache<r> getThreadNodes() {
        return threadNodes;
    }

    public ChannelRegistry<r> getMonitorNodes() {
        return monitorNodes;
    }

    public LockGraphTab getTab() {
        return (LockGraphTab) getPanel();
    }

    public MonitorEdge getSelectedInfo() {
        return selectedInfo;
    }

    public void setDumpContext(DumpContext dumpContext) {
        this.dumpContext = dumpContext;
    }

    @Override
    protected bo createGraphModel() {
        return new bo();
    }

    /**
     * Rebuilds the model from monitors, which must already hold the new events. Existing edges and
     * nodes are first gathered into oldEdges and oldNodes. Each event then re-adds or creates its
     * elements through the cached getters, and the deferred layout uses the two sets to tell new
     * elements from old ones.
     */
    protected void rebuildGraph() {
        clearGraph();

        synchronized (lock) {
            Set<c.c.f> oldEdges = new HashSet<>();
            Set<r> oldNodes = new HashSet<>();

            c.c.g ec = graph.s();
            while (ec.d()) {
                c.c.f e = ec.h();
                oldEdges.add(e);
                graph.c(e);

                ec.b();
            }
            s nc = graph.r();
            while (nc.d()) {
                r n = nc.k();
                oldNodes.add(n);
                removeNodeView(n);
                nc.b();
            }
            // Both maps are refilled from scratch, so events from an earlier snapshot do not stay
            // in the popup details or in the selection.
            edgeInfos.clear();
            nodeMonitors.clear();
            for (ProfileEvent monitor : monitors) {
                int monitorId = monitor.getMonitorId();
                r thread = getThreadNode(monitor.getThreadId(), monitor);
                r monitorNode = getMonitorNode(monitor);
                nodeMonitors.put(monitorNode, monitor);
                getMonitorEdge(new MonitorKey(monitor.getThreadId(), monitorId), thread, monitorNode, monitor);
                // An owner id of 0 means the event has no owning thread, so it only adds the
                // waiting or blocked edge.
                if (monitor.getOwnerId() != 0) {
                    r owner = getThreadNode(monitor.getOwnerId(), monitor);
                    getOwnerEdge(new MonitorKey(monitor.getOwnerId(), monitorId), owner, monitorNode, monitor);
                }
            }
            // Runs after every node and edge for this snapshot is in place but before the deferred
            // layout, so hooks see the complete graph.
            onLayoutFinished();

            for (MonitorEdge info : edgeInfos.values()) {
                if (info.getEdges().size() > 1) {
                    info.getEdges().sort(ProfileEvent.COMPARATOR);
                }
            }

            scheduleLayout(oldEdges, oldNodes);
        }
    }

    /**
     * Defers layout and canvas refresh with SwingUtils.runLater; the task takes lock again because
     * it runs after rebuildGraph has returned. If a rebuild reused every node and edge, dirty
     * stays false, so the task only refreshes the canvas.
     */
    private void scheduleLayout(Set<c.c.f> oldEdges, Set<r> oldNodes) {
        SwingUtils.runLater(() -> {
            synchronized (lock) {
                if (isDirty()) {
                    layoutGraph(graph, oldNodes, oldEdges);
                    dirty = false;
                }
                canvas.a(graph);
                canvas.G();
                canvas.a(20, 30);
                canvas.F();
            }
        });
    }

    protected boolean isDirty() {
        return dirty;
    }

    /**
     * With no layout yet, or no old nodes as on the first build or after resetGraph, a fresh
     * layout is configured. Otherwise only edges and nodes absent from oldEdges and oldNodes get
     * entries from the layout's constraints, collected in configAugmenter and registered on
     * graphModel before the layout runs.
     */
    private void layoutGraph(bo graphModel, Set<r> oldNodes, Set<c.c.f> oldEdges) {
        if (layout == null || oldNodes.isEmpty()) {
            layout = new c.f.e.r();
            layout.a((byte) 1);
            layout.b(60.0);
            layout.c(30.0);
            layout.e(30.0);
        } else {
            c.f.e.a.an constraints = layout.O();
            c.c.d_2 configAugmenter = af.c(new HashMap());
            c.c.g ec = graph.s();
            while (ec.d()) {
                c.c.f e = ec.h();
                if (!oldEdges.contains(e)) {
                    configAugmenter.a(e, constraints.b(e));
                }
                ec.b();
            }
            s nc = graph.r();
            while (nc.d()) {
                r n = nc.k();
                if (!oldNodes.contains(n)) {
                    configAugmenter.a(n, constraints.a(n));
                }
                nc.b();
            }
            graphModel.a(c.f.e.r.m, configAugmenter);
            layout.e((byte) 0);
        }
        c.c.g ec = graph.s();
        while (ec.d()) {
            c.c.f e = ec.h();
            graphModel.k(e).e();
            graphModel.k(e).b();
            ec.b();
        }

        layout.b_(graphModel);

        graphModel.b(50.0, 50.0);
    }

    /**
     * Picks the blocked or waiting map by isBlocked. A missing edge is created, cached, styled
     * with blockedColor for blocked events and ownerColor otherwise, and sets dirty. A cached edge
     * for which graph.j is false goes to graph.d. If that throws IllegalArgumentException, the key
     * is dropped and the call repeats; the repeat takes the creation branch, so it recurses only
     * once. Either way, the event is then recorded for the edge.
     */
    private c.c.f getMonitorEdge(MonitorKey key, r thread, r monitor, ProfileEvent monitorEvent) {
        HashMap<MonitorKey, c.c.f> edges = monitorEvent.isBlocked() ? blockedEdges : waitingEdges;
        c.c.f edge = edges.get(key);

        if (edge == null) {
            edge = graph.a(thread, monitor);
            edges.put(key, edge);

            bf line = graph.k(edge);
            if (monitorEvent.isBlocked()) {
                line.b(c.j.k.b);
                line.a(ej.h);
                line.a(blockedColor);
            } else {
                line.b(c.j.k.b);
                line.a(ej.a);
                line.a(ownerColor);
            }
            dirty = true;
        } else if (!graph.j(edge)) {
            try {
                graph.d(edge);
            } catch (IllegalArgumentException e) {
                edges.remove(key);
                return getMonitorEdge(key, thread, monitor, monitorEvent);
            }
        }
        registerInfo(monitorEvent, LockState.ofMonitor(monitorEvent), edge);

        return edge;
    }

    /**
     * The first event on an edge creates its MonitorEdge with that event's state; later events on
     * the same edge go to addEdge without their state.
     */
    private void registerInfo(ProfileEvent monitorEvent, LockState lockState, c.c.f edge) {
        MonitorEdge info = edgeInfos.get(edge);
        if (info == null) {
            info = createInfo(monitorEvent, lockState);
            edgeInfos.put(edge, info);
        } else {
            info.addEdge(monitorEvent);
        }
    }

    protected MonitorEdge createInfo(ProfileEvent event, LockState state) {
        return new MonitorEdge(event, state, getDataModel());
    }

    protected FrontendContext getDataModel() {
        return getPanel().getOwner();
    }

    /**
     * Uses the same caching and recovery as getMonitorEdge, but with owningEdges. Owning edges get
     * no color here, and each event on them is registered as OWNING whatever its monitor state.
     */
    private c.c.f getOwnerEdge(MonitorKey key, r thread, r monitor, ProfileEvent monitorEvent) {
        c.c.f edge = owningEdges.get(key);

        if (edge == null) {
            edge = graph.a(thread, monitor);
            owningEdges.put(key, edge);

            bf line = graph.k(edge);
            line.b(c.j.k.b);
            dirty = true;
        } else if (!graph.j(edge)) {
            try {
                graph.d(edge);
            } catch (IllegalArgumentException e) {
                owningEdges.remove(key);
                return getOwnerEdge(key, thread, monitor, monitorEvent);
            }
        }
        registerInfo(monitorEvent, LockState.OWNING, edge);
        return edge;
    }

    /**
     * Creates and labels the node on first use from the event passed in; for an owner, that is the
     * waiter's event. An IllegalArgumentException from graph.d drops the cache entry, and the
     * recursive call then creates a fresh node.
     */
    private r getThreadNode(long threadId, ProfileEvent monitor) {
        r node = threadNodes.get(threadId);

        if (node == null) {
            node = graph.e();
            gt settings = graph.l(node);
            settings.z().b("QuickSearch");
            setNodeLabel(settings, MonitorDescriptions.describeThread(getViewContext(), threadId, false, monitor));
            fitNodeHeight(settings);
            if (settings.aj_() < 100.0) {
                settings.f(100.0);
            }
            settings.g(30.0);

            settings.a(threadColor);
            threadNodes.put(threadId, node);
            dirty = true;
        } else if (!graph.i(node)) {
            try {
                graph.d(node);
            } catch (IllegalArgumentException e) {
                threadNodes.remove(threadId);
                return getThreadNode(threadId, monitor);
            }
            // a restored node may have lost its label
            gt settings = graph.l(node);
            // A blank label is rebuilt with the same steps used at creation, and dirty is set so
            // the deferred layout runs again.
            if (settings.y().trim().equals("")) {
                setNodeLabel(settings, MonitorDescriptions.describeThread(getViewContext(), threadId, false, monitor));
                fitNodeHeight(settings);
                if (settings.aj_() < 100.0) {
                    settings.f(100.0);
                }
                settings.g(30.0);
                dirty = true;
            }
        }

        return node;
    }

    /**
     * Labeled from the first event that creates it; later events on the same monitor reuse the
     * node and its label. Recovery after a failed graph.d mirrors getThreadNode, without the label
     * check.
     */
    private r getMonitorNode(ProfileEvent monitorEvent) {
        r node = monitorNodes.get(monitorEvent.getMonitorId());

        if (node == null) {
            node = graph.e();
            gt settings = graph.l(node);
            settings.z().b("QuickSearch");
            settings.a(defaultColor);
            setNodeLabel(settings, MonitorDescriptions.describeMonitor(getViewContext(), monitorEvent));
            settings.g(45.0);
            fitNodeHeight(settings);

            monitorNodes.put(monitorEvent.getMonitorId(), node);
            dirty = true;
        } else if (!graph.i(node)) {
            try {
                graph.d(node);
            } catch (IllegalArgumentException e) {
                monitorNodes.remove(monitorEvent.getMonitorId());
                return getMonitorNode(monitorEvent);
            }
        }

        return node;
    }

    @Override
    protected boolean isZoomable() {
        return false;
    }

    private SessionPanel getViewContext() {
        return getDataModel().getSessionPanel();
    }

    /**
     * Drops every cached node and edge so the next rebuild creates them all anew. Two empty sets
     * with dirty set make the deferred task build a fresh layout, because layoutGraph replaces the
     * layout when oldNodes is empty.
     */
    public void resetGraph() {
        threadNodes.clear();
        monitorNodes.clear();
        owningEdges.clear();
        edgeInfos.clear();
        waitingEdges.clear();
        blockedEdges.clear();
        resetView();
        nodeMonitors.clear();
        clearSelection();
        dirty = true;
        scheduleLayout(new HashSet<>(), new HashSet<>());
    }

    protected void onLayoutFinished() {

    }

    @Override
    protected void onNodeClicked(r node, GraphUndoEdit undoable, boolean firstInvocation) {

    }

    @Override
    protected GraphUndoEdit createModel() {
        return null;
    }

    /**
     * Exports monitors as an HTML table with one group of rows per event. The first row holds the
     * blocked or waiting verb, the monitor id, its class, and the time from session start to the
     * event timestamp at microsecond resolution. Below it come the waiting thread and its stack
     * and, when an owner exists, the owning thread and its stack. Stacks are read through
     * dumpContext, which the tab sets for each incoming snapshot.
     */
    @Override
    public void writeDocument(PrintWriter writer, File directory) {
        writer.print("<br /><br />");
        writer.print("<hr size=\"1\"><br />\n" + "<table border=\"0\" cellpadding=\"4\">");

        for (ProfileEvent monitor : monitors) {
            writer.print("<tr><td valign=\"top\" colspan=\"2\">");
            if (monitor.isBlocked()) {
                writer.print("Blocked on");
            } else {
                writer.print("Waiting for");
            }
            writer.print(" monitor id <b>" + monitor.getMonitorId() + "</b> (a " + MonitorDescriptions.describeMonitorClass(getViewContext(), monitor) + ")");
            writer.print(" since " + DurationFormat.formatDuration(monitor.getTimestamp() - getPanel().getParentGroup().getOwner().getSessionData().getStartTime(), true, DurationFormat.Resolution.MICROSECONDS));
            writer.println("</td></tr>");
            // Without an owner, the waiter cell spans both columns; otherwise it takes the left
            // column and the owner fills the right.
            if (monitor.getOwnerId() == 0) {
                writer.print("<tr><td valign=\"top\" colspan=\"2\">");
            } else {
                writer.print("<tr><td valign=\"top\">");
            }
            writer.print("Waiting thread: <b>" + MonitorDescriptions.describeThread(getViewContext(), monitor.getThreadId(), false, monitor) + "</b></br>");
            writer.print(StackTraceFormatter.formatTrace(getViewContext(), monitor.getWaitStack(dumpContext),
                    "<br>", true));
            if (monitor.getOwnerId() != 0) {
                writer.print("</td><td valign=\"top\">");
                writer.print("Owning thread: <b>" + MonitorDescriptions.describeThread(getViewContext(), monitor.getOwnerId(), false) + "</b></br>");

                writer.print(StackTraceFormatter.formatTrace(getViewContext(), monitor.getOwnerStack(dumpContext), "<br>", true));
            }
            writer.print("</td></tr>");
            writer.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");
            writer.println("</td></tr>");
        }

        writer.println("</table>");
    }

    public ProfileEvent getSelectedMonitor() {
        return selectedMonitor;
    }

    /**
     * Focus on a thread node, or on nothing, finds no entry in nodeMonitors, so selectedMonitor
     * becomes null and the navigation action is disabled. The action is enabled only for a monitor
     * node while the event bus is enabled.
     */
    @Override
    protected void onSelectionChanged(boolean nodeEvent) {
        selectedMonitor = nodeMonitors.get(getFocusNode());

        getTab().getNavigationAction().setEnabled(selectedMonitor != null && getDataModel().getEventBus().isEnabled());
    }

    @Override
    protected boolean isMouseBlocked() {
        return popup != null && popup.isPopupVisible();
    }

    @Override
    protected void onNodeHover(dr node, MouseEvent evt) {
        showInfoPopup(node.o(), evt.getX(), evt.getY());
    }

    /**
     * Converts canvas-relative x and y to screen coordinates by adding the canvas location.
     * Hovering the same edge again returns early. A popup that was pinned and is still visible is
     * refreshed in place through onShown; otherwise it is shown at the new point. An edge with no
     * details hides the popup unless it is pinned.
     */
    public void showInfoPopup(c.c.f edge, int x, int y) {
        MonitorEdge info;

        info = edgeInfos.get(edge);
        boolean visible = popup != null && popup.isPinned();
        boolean changedSelection = info != selectedInfo;
        selectedInfo = info;

        if (selectedInfo != null) {
            if (!changedSelection) {
                return;
            }
            if (popup == null) {
                popup = createPopup();
            }

            Point point = canvas.getLocationOnScreen();
            if (visible && popup.isPopupVisible()) {
                popup.onShown();
            } else {
                popup.showPopup(point.x + x, point.y + y);
            }
        } else {
            hidePopup();
        }
    }

    /**
     * A pinned popup stays open; only a visible, unpinned one is hidden.
     */
    public void hidePopup() {
        if (popup != null && popup.isPopupVisible()) {
            if (!popup.isPinned()) {
                popup.hidePopup();
            }
        }
    }

    protected EdgePanel createPopup() {
        return new EdgePanel(this);
    }

    // Identifies an edge by its thread and monitor.
    private static class MonitorKey {
        private long threadId;
        private int monitorId;

        public MonitorKey(long threadId, int monitorId) {
            this.threadId = threadId;
            this.monitorId = monitorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MonitorKey that = (MonitorKey) o;
            if (threadId != that.threadId) return false;
            if (monitorId != that.monitorId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit thread id into 32 bits by xoring its halves, then mixes in the
            // monitor id: thread 1 with monitor 7 gives 1 * 31 + 7 = 38.
            int result = (int) (threadId ^ (threadId >>> 32));
            result = 31 * result + monitorId;
            return result;
        }
    }
}
