/*
 * Keeps a graph of thread nodes and monitor nodes that is rebuilt from the current list of monitor
 * events. Each event links its waiting thread to the monitor, either as a blocking or as a waiting
 * edge, and links the owning thread to the monitor when an owner id is set. Nodes and edges are
 * cached by thread id, monitor id and MonitorKey, so repeated snapshots reuse the same objects.
 * Creating anything new, or relabeling a node, sets the dirty flag. rebuildGraph runs under the
 * lock, then queues scheduleRefresh, which lays the graph out again only when dirty. Clicking an
 * edge shows a popup for the EventGroup of events attached to it, and exportHtml writes the same
 * monitors as an HTML table.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.snapshot.AbstractItemData;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.data.StackDisplayMode;
import com.zendeno.core.util.collection.map.ExecutionSiteMap;
import com.zendeno.core.util.collection.map.ExecutionSiteMapView;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.ui.view.graph.AbstractGraphPanel;
import com.zendeno.frontend.ui.view.graph.NodeDetails;
import com.zendeno.frontend.views.common.StackDescriptions;
import com.zendeno.frontend.monitor.MonitorDescriptions;

import d.c.r;
import d.f.e.a.an;
import d.i.am;
import d.j.bf;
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

public abstract class MonitorGraphBase extends AbstractGraphPanel<FrontendContext, NodeDetails> {
    /**
     * Thread nodes keyed by thread id; an owning thread and a waiting thread with the same id
     * share one node.
     */
    protected AbstractLongMap<r> threadCache;
    /**
     * Monitor nodes keyed by the full long monitor id, unlike MonitorKey, which keeps only an int.
     */
    protected ExecutionSiteMapView<r> threadMap;
    /**
     * For each edge, the group of events that map onto it; it is cleared on every rebuild and
     * filled again by attachNode.
     */
    private HashMap<d.c.f, EventGroup> edgeNodes;
    /**
     * Owning edges keyed by (owning thread id, monitor id); they are kept apart from the waiting
     * and blocking maps, so a thread that both owns and waits on one monitor gets two edges.
     */
    private HashMap<MonitorKey, d.c.f> owningEdges;
    private HashMap<MonitorKey, d.c.f> waitingEdges;
    private HashMap<MonitorKey, d.c.f> blockingEdges;
    /**
     * The event last seen for each monitor node during the rebuild; a later event with the same
     * monitor id overwrites an earlier one.
     */
    private HashMap<r, ProfileEvent> monitorsByNode;
    /**
     * Written by rebuild code and read by the deferred refresh task, hence volatile; it is cleared
     * only after populateGraph has run.
     */
    protected volatile boolean dirty;
    private d.f.e.r layout;
    private ProfileEvent selectedMonitor;
    private LockInfoPopup popup;
    private EventGroup selectedNode;
    private StackDisplayMode displayMode;
    protected static final Color MONITOR_NODE_COLOR;
    protected static final Color THREAD_NODE_COLOR;
    protected static final Color CYCLE_NODE_COLOR;
    protected static final Color BLOCKING_EDGE_COLOR;
    protected static final Color OWNING_EDGE_COLOR;
    protected List<ProfileEvent> monitors;
    /**
     * Guards the monitors list and the graph between updates, rebuilds and the deferred refresh;
     * Java monitors are reentrant, so rebuildGraph can take it again while updateData already
     * holds it.
     */
    protected final Object lock;
    protected long timestamp;

    public MonitorGraphBase(MonitorPanelBase<?> monitorPanelBase) {
        super(monitorPanelBase, 0);
        this.threadCache = new LongKeyedMap();
        this.threadMap = new ExecutionSiteMap();
        this.edgeNodes = new HashMap();
        this.owningEdges = new HashMap();
        this.waitingEdges = new HashMap();
        this.blockingEdges = new HashMap();
        this.monitorsByNode = new HashMap();
        this.monitors = new ArrayList();
        this.lock = new Object();
    }

    public abstract void updateData(AbstractItemData message);

    public HashMap<d.c.f, EventGroup> getEdgeNodes() {
        return this.edgeNodes;
    }

    public AbstractLongMap<r> getThreadCache() {
        return this.threadCache;
    }

    public ExecutionSiteMapView<r> getThreadMap() {
        return this.threadMap;
    }

    @Override
    protected void configureView() {
    }

    public MonitorPanelBase getPanel() {
        return (MonitorPanelBase) this.getOwner();
    }

    public EventGroup getSelectedNode() {
        return this.selectedNode;
    }

    public void setDisplayMode(StackDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    protected d.j.bo createGraph() {
        return new d.j.bo();
    }

    /**
     * Every cached node and edge is taken out of the graph first and then brought back only if the
     * current events still reference it, so items absent from this snapshot drop out while their
     * cache entries remain.
     */
    protected void rebuildGraph() {
        this.beginUpdate();

        synchronized (this.lock) {
            // These sets hold what was in the graph before the rebuild; populateGraph uses them to
            // tell old items from ones created during this pass.
            Set<d.c.f> dirtyEdges = new HashSet<>();
            Set<r> dirtyNodes = new HashSet<>();
            d.c.g edgeIt = this.graph.s();

            while (edgeIt.d()) {
                d.c.f edge = edgeIt.h();
                dirtyEdges.add(edge);
                this.graph.c(edge);
                edgeIt.b();
            }

            d.c.s nodeIt = this.graph.r();

            while (nodeIt.d()) {
                r node = nodeIt.k();
                dirtyNodes.add(node);
                this.removeNode(node);
                nodeIt.b();
            }

            this.edgeNodes.clear();
            this.monitorsByNode.clear();

            // For example, an event where thread 3 is blocked on monitor 7 and owned by thread 9
            // yields thread nodes 3 and 9, monitor node 7, a blocking edge keyed (3, 7) and an
            // owning edge keyed (9, 7).
            for (ProfileEvent event : this.monitors) {
                int monitorId = (int) event.getMonitorId();
                r waitingNode = this.getThreadNode(event.getWaitingThreadId());
                r monitorNode = this.getMonitorNode(event);
                this.monitorsByNode.put(monitorNode, event);
                this.getBlockingEdge(new MonitorKey(event.getWaitingThreadId(), monitorId), waitingNode, monitorNode, event);
                // Owner id 0 means no owning thread is known, so only the waiting side is drawn.
                if (event.getOwningThreadId() != 0L) {
                    r owningNode = this.getThreadNode(event.getOwningThreadId());
                    this.getOwningEdge(new MonitorKey(event.getOwningThreadId(), monitorId), owningNode, monitorNode, event);
                }
            }

            // The subclass hook runs after all nodes and edges exist, so it can restyle any of
            // them.
            this.onGraphBuilt();

            for (EventGroup group : this.edgeNodes.values()) {
                // Groups holding several events are sorted by ProfileEvent.BY_ID, so the popup
                // lists them in a stable order; single-event groups are left as they are.
                if (group.getEvents().size() > 1) {
                    group.getEvents().sort(ProfileEvent.BY_ID);
                }
            }

            this.scheduleRefresh(dirtyEdges, dirtyNodes);
        }

    }

    /**
     * The task is queued rather than run here and takes the lock itself when it runs; the graph
     * view update below runs even when nothing was dirty.
     */
    private void scheduleRefresh(final Set<d.c.f> dirtyEdges, final Set<r> dirtyNodes) {
        EditorUiUtils.runLater(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (MonitorGraphBase.this.isDirty()) {
                        MonitorGraphBase.this.populateGraph(graph, dirtyNodes, dirtyEdges);
                        dirty = false;
                    }

                    graphView.a(graph);
                    graphView.G();
                    graphView.a(20, 30);
                    graphView.F();
                }
            }
        });
    }

    protected boolean isDirty() {
        return this.dirty;
    }

    private void populateGraph(d.j.bo graph, Set<r> dirtyNodes, Set<d.c.f> dirtyEdges) {
        d.c.d_2 labelMap;
        // A fresh layout with fixed settings is made on the first pass and whenever no old nodes
        // exist, such as after reset, which passes empty sets.
        if (this.layout == null || dirtyNodes.isEmpty()) {
            this.layout = new d.f.e.r();
            this.layout.a((byte) 1);
            this.layout.b(60.0);
            this.layout.c(30.0);
            this.layout.e(30.0);
        } else {
            // keep unchanged nodes and edges in place, lay out only the new ones
            an ol = this.layout.O();
            labelMap = am.c(new HashMap());
            d.c.g edgeIt = this.graph.s();

            while (edgeIt.d()) {
                d.c.f node = edgeIt.h();
                // Since the dirty sets list the items present before the rebuild, labelMap
                // receives entries only for edges and nodes created in this pass.
                if (!dirtyEdges.contains(node)) {
                    labelMap.a(node, ol.b(node));
                }

                edgeIt.b();
            }

            d.c.s nodeIt = this.graph.r();

            while (nodeIt.d()) {
                r node = nodeIt.k();
                if (!dirtyNodes.contains(node)) {
                    labelMap.a(node, ol.a(node));
                }

                nodeIt.b();
            }

            graph.a(d.f.e.r.m, labelMap);
            this.layout.e((byte) 0);
        }

        d.c.g edgeCursor = this.graph.s();

        // Every edge goes through the same two calls before the layout runs, whether it is new or
        // reused.
        while (edgeCursor.d()) {
            d.c.f edge = edgeCursor.h();
            graph.k(edge).e();
            graph.k(edge).b();
            edgeCursor.b();
        }

        this.layout.b_(graph);
        graph.b(50.0, 50.0);
    }

    /**
     * Edges are keyed by (waiting thread id, monitor id) within the map chosen by isBlocked, so
     * one thread waiting and later blocked on the same monitor gets two distinct edges.
     */
    private d.c.f getBlockingEdge(MonitorKey monitorKey, r waitingNode, r monitorNode, ProfileEvent monitor) {
        HashMap<MonitorKey, d.c.f> map = monitor.isBlocked() ? this.blockingEdges : this.waitingEdges;
        d.c.f nes = map.get(monitorKey);
        if (nes == null) {
            // A new edge gets its style and color only at creation; a cached edge keeps the look
            // it was given then.
            nes = this.graph.a(waitingNode, monitorNode);
            map.put(monitorKey, nes);
            bf edgeStyle = this.graph.k(nes);
            if (monitor.isBlocked()) {
                edgeStyle.b(d.j.k.b);
                edgeStyle.a(ej.h);
                edgeStyle.a(BLOCKING_EDGE_COLOR);
            } else {
                edgeStyle.b(d.j.k.b);
                edgeStyle.a(ej.a);
                edgeStyle.a(OWNING_EDGE_COLOR);
            }

            this.dirty = true;
        } else if (!this.graph.j(nes)) {
            try {
                this.graph.d(nes);
            } catch (IllegalArgumentException e) {
                map.remove(monitorKey);
                return this.getBlockingEdge(monitorKey, waitingNode, monitorNode, monitor);
            }
        }

        // Every event is attached to its edge, whether the edge is new or reused, so an edge
        // shared by two events ends with both in its group.
        this.attachNode(monitor, ThreadState.fromEvent(monitor), nes);
        return nes;
    }

    private void attachNode(ProfileEvent monitor, ThreadState owningState, d.c.f edge) {
        // The first event on an edge creates the group with its thread state; later events are
        // only appended and keep that first state.
        EventGroup description = this.edgeNodes.get(edge);
        if (description == null) {
            description = this.createGroup(monitor, owningState);
            this.edgeNodes.put(edge, description);
        } else {
            description.addEvent(monitor);
        }

    }

    /**
     * Subclasses can override this to supply their own EventGroup type.
     */
    protected EventGroup createGroup(ProfileEvent monitor, ThreadState owningState) {
        return new EventGroup(monitor, owningState, this.getFrontend());
    }

    protected FrontendContext getFrontend() {
        return (FrontendContext) this.getOwner().getContext();
    }

    /**
     * Works like getBlockingEdge, but it uses a single map and always tags the attached event as
     * OWNING.
     */
    private d.c.f getOwningEdge(MonitorKey threadInfo, r owningNode, r monitorNode, ProfileEvent monitor) {
        d.c.f nes = this.owningEdges.get(threadInfo);
        if (nes == null) {
            nes = this.graph.a(owningNode, monitorNode);
            this.owningEdges.put(threadInfo, nes);
            bf nodeStyle = this.graph.k(nes);
            nodeStyle.b(d.j.k.b);
            this.dirty = true;
        } else if (!this.graph.j(nes)) {
            try {
                this.graph.d(nes);
            } catch (IllegalArgumentException e) {
                this.owningEdges.remove(threadInfo);
                return this.getOwningEdge(threadInfo, owningNode, monitorNode, monitor);
            }
        }

        this.attachNode(monitor, ThreadState.OWNING, nes);
        return nes;
    }

    private r getThreadNode(long threadId) {
        r node = this.threadCache.get(threadId);
        if (node == null) {
            // A new thread node is labeled from describeThread, sized by adjustNodeSize, raised to
            // at least 100 when bO_() is below that, and given 30 through g.
            node = this.graph.e();
            gt image = this.graph.l(node);
            image.z().b("QuickSearch");
            this.setNodeLabel(image, MonitorDescriptions.describeThread(this.getApp(), threadId, false));
            this.adjustNodeSize(image);
            if (image.bO_() < 100.0D) {
                image.f(100.0D);
            }

            image.g(30.0D);
            image.a(THREAD_NODE_COLOR);
            this.threadCache.put(threadId, node);
            this.dirty = true;
        } else if (!this.graph.i(node)) {
            try {
                this.graph.d(node);
            } catch (IllegalArgumentException e) {
                this.threadCache.remove(threadId);
                return this.getThreadNode(threadId);
            }

            // the thread may not have been known when the node was created
            gt image = this.graph.l(node);
            // A blank label is refilled here with the same sizing as on creation; this is the only
            // way an existing thread node gets a new label.
            if (image.y().trim().equals("")) {
                this.setNodeLabel(image, MonitorDescriptions.describeThread(this.getApp(), threadId, false));
                this.adjustNodeSize(image);
                if (image.bO_() < 100.0D) {
                    image.f(100.0D);
                }

                image.g(30.0D);
                this.dirty = true;
            }
        }

        return node;
    }

    private r getMonitorNode(ProfileEvent monitor) {
        // Monitor nodes are labeled once at creation with the class and id of the first event seen
        // for that monitor.
        r node = this.threadMap.get(monitor.getMonitorId());
        if (node == null) {
            node = this.graph.e();
            gt image = this.graph.l(node);
            image.z().b("QuickSearch");
            image.a(MONITOR_NODE_COLOR);
            this.setNodeLabel(image, MonitorDescriptions.describeMonitor(this.getApp(), monitor));
            image.g(45.0D);
            this.adjustNodeSize(image);
            this.threadMap.put(monitor.getMonitorId(), node);
            this.dirty = true;
        } else if (!this.graph.i(node)) {
            try {
                this.graph.d(node);
            } catch (IllegalArgumentException e) {
                this.threadMap.remove(monitor.getMonitorId());
                return this.getMonitorNode(monitor);
            }
        }

        return node;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    private SessionPanel getApp() {
        return this.getFrontend().getSessionPanel();
    }

    /**
     * Clears every cache as well as the graph and view, then forces a layout pass; the empty sets
     * make populateGraph start with a new layout.
     */
    public void reset() {
        this.threadCache.clear();
        this.threadMap.clear();
        this.owningEdges.clear();
        this.edgeNodes.clear();
        this.waitingEdges.clear();
        this.blockingEdges.clear();
        this.clearGraph();
        this.monitorsByNode.clear();
        this.resetView();
        this.dirty = true;
        this.scheduleRefresh(new HashSet(), new HashSet());
    }

    protected void onGraphBuilt() {
    }

    @Override
    protected void onNodeSelected(r node, NodeDetails details, boolean selected) {
    }

    @Override
    protected NodeDetails createNodeDetails() {
        return null;
    }

    @Override
    public void exportHtml(PrintWriter writer, File file) {
        writer.print("<br /><br />");
        writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");

        // Each monitor gives one heading row, one row with the waiting stack and, when an owner is
        // known, the owning stack beside it, followed by a separator row.
        for (ProfileEvent monitor : this.monitors) {
            writer.print("<tr><td valign=\"top\" colspan=\"2\">");
            if (monitor.isBlocked()) {
                writer.print("Blocked on");
            } else {
                writer.print("Waiting for");
            }

            writer.print(" monitor id <b>" + monitor.getMonitorId() + "</b> (a " + MonitorDescriptions.describeMonitorObject(this.getApp(), monitor) + ")");
            // The age is the event time minus the action host's start time, formatted to
            // microseconds.
            writer.print(" since " + DurationFormatter.formatDuration(monitor.getTime() - ((FrontendContext) this.getOwner().getTabController().getFrontendContext()).getActionHost().getStartTime(), true, TimePrecision.MICROSECONDS));
            writer.println("</td></tr>");
            // Without an owner the waiting cell spans both columns, so each row still fills the
            // two-column table.
            if (monitor.getOwningThreadId() == 0L) {
                writer.print("<tr><td valign=\"top\" colspan=\"2\">");
            } else {
                writer.print("<tr><td valign=\"top\">");
            }

            writer.print("Waiting thread: <b>" + MonitorDescriptions.describeThread(this.getApp(), monitor.getWaitingThreadId(), false) + "</b></br>");
            // Stacks use the display mode stored by setDisplayMode, which is null until the first
            // data event has arrived.
            writer.print(StackDescriptions.format(this.getApp(), monitor.getWaitingStack(this.displayMode), "<br>", true));
            if (monitor.getOwningThreadId() != 0L) {
                writer.print("</td><td valign=\"top\">");
                writer.print("Owning thread: <b>" + MonitorDescriptions.describeThread(this.getApp(), monitor.getOwningThreadId(), false) + "</b></br>");
                writer.print(StackDescriptions.format(this.getApp(), monitor.getOwningStack(this.displayMode), "<br>", true));
            }

            writer.print("</td></tr>");
            writer.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");
            writer.println("</td></tr>");
        }

        writer.println("</table>");
    }

    public ProfileEvent getSelectedMonitor() {
        return this.selectedMonitor;
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        // Thread nodes are not in monitorsByNode, so selecting one, or nothing, clears the
        // selected monitor.
        this.selectedMonitor = this.monitorsByNode.get(this.getSelectedGraphNode());
        // The record button is enabled only when a monitor node is selected and the host is
        // connected.
        this.getPanel().getRecordButton().setEnabled(this.selectedMonitor != null && this.getFrontend().getActionHost().isConnected());
    }

    @Override
    protected boolean isPopupShowing() {
        return this.popup != null && this.popup.isPopupVisible();
    }

    @Override
    protected void onMouseClicked(dr e, MouseEvent mouseEvent) {
        this.showPopupAt(e.o(), mouseEvent.getX(), mouseEvent.getY());
    }

    /**
     * The popup shows the EventGroup of the clicked edge; clicking the same group again does
     * nothing, and clicking where no group exists hides an unpinned popup.
     */
    public void showPopupAt(d.c.f edge, int x, int y) {
        EventGroup description = this.edgeNodes.get(edge);
        boolean showing = this.popup != null && this.popup.isPinned();
        boolean selectionChanged = description != this.selectedNode;
        this.selectedNode = description;
        if (this.selectedNode != null) {
            if (!selectionChanged) {
                return;
            }

            if (this.popup == null) {
                // The popup is created lazily on the first click that hits an edge with a group
                // and is reused afterwards.
                this.popup = this.createPopup();
            }

            Point screenPosition = this.graphView.getLocationOnScreen();
            // A pinned popup that is already visible keeps its position and only refreshes its
            // content.
            if (showing && this.popup.isPopupVisible()) {
                this.popup.updateContent();
            } else {
                // Coordinates are the graph view's screen origin plus the click offset; a view at
                // (200, 100) clicked at (15, 40) shows the popup at (215, 140).
                this.popup.showPopup(screenPosition.x + x, screenPosition.y + y);
            }
        } else if (this.popup != null && this.popup.isPopupVisible() && !showing) {
            this.popup.hidePopup();
        }

    }

    protected LockInfoPopup createPopup() {
        return new LockInfoPopup(this);
    }

    static {
        MONITOR_NODE_COLOR = NODE_COLOR;
        // The theme is read once when the class loads, so switching themes later does not change
        // these colors.
        THREAD_NODE_COLOR = EditorUiUtils.isDarkTheme() ? new Color(43, 61, 89) : new Color(195, 212, 240);
        CYCLE_NODE_COLOR = EditorUiUtils.isDarkTheme() ? new Color(121, 59, 55) : new Color(223, 166, 148);
        BLOCKING_EDGE_COLOR = EditorUiUtils.isDarkTheme() ? new Color(129, 54, 50) : new Color(190, 0, 0);
        OWNING_EDGE_COLOR = EditorUiUtils.isDarkTheme() ? new Color(102, 78, 0) : new Color(212, 163, 0);
    }

    // identifies an edge between a thread and a monitor
    private static class MonitorKey {
        private long objectId;
        private int monitorId;

        /**
         * The monitor id is an int here, so keys built from the cast in rebuildGraph match only on
         * the low 32 bits.
         */
        public MonitorKey(long objectId, int monitorId) {
            this.objectId = objectId;
            this.monitorId = monitorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                MonitorKey that = (MonitorKey) o;
                if (this.objectId != that.objectId) {
                    return false;
                } else {
                    return this.monitorId == that.monitorId;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The thread id is folded by XORing its high and low halves, then combined with
            // multiplier 31; for thread 3 and monitor 7 the hash is 31*3+7=100.
            int result = (int) (this.objectId ^ this.objectId >>> 32);
            result = 31 * result + this.monitorId;
            return result;
        }
    }
}
