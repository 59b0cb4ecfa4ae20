/*
 * Turns a list of monitor events into a graph of thread and monitor nodes joined by blocked,
 * waiting and owning edges, and shows the lock history behind a clicked edge. Subclasses fill
 * events under lock in update and then call rebuild. rebuild re-derives the graph from events,
 * reusing cached nodes and edges keyed by thread id, monitor id and thread-monitor pair, and
 * groups the events per edge. It then posts refreshGraph to the UI thread through
 * FrontendApplication.invokeLater. Creating any new node or edge sets dirty, and only then does
 * the posted task rerun the layout.
 */
package com.zendeno.frontend.history;

import com.welneria.obf.A.A.E;
import com.welneria.obf.A.A.H;
import com.welneria.obf.A.A.M;
import com.welneria.obf.A.A.Y;
import com.welneria.obf.A.A.Z;
import com.welneria.obf.A.G.G.A.W;
import com.welneria.obf.A.G.G.l;
import com.welneria.obf.A.I.$B;
import com.welneria.obf.A.I.I;
import com.welneria.obf.A.I.SB;
import com.welneria.obf.A.I.TA;
import com.welneria.obf.A.I.fA;
import com.welneria.obf.A.I.lA;
import com.zendeno.core.comm.payload.MonitorReply;
import com.zendeno.core.data.MonitorEvent;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfileDataStore;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.common.views.TimeFormatter;
import com.zendeno.frontend.common.views.graph.AbstractGraphView;
import com.zendeno.frontend.threads.monitors.MonitorLabels;
import com.zendeno.frontend.panels.StackTraceFormatter;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MonitorGraphView extends AbstractGraphView<ProfilingSession> {
    protected I graph = new I();

    /**
     * Node caches keyed by thread id and by monitor id; entries outlive a rebuild so a thread or
     * monitor keeps the same node.
     */
    protected HashMap<Long, Y> threadNodes = new HashMap<Long, Y>();
    protected HashMap<Long, Y> monitorNodes = new HashMap<Long, Y>();
    /**
     * Cleared and refilled on every rebuild: each edge maps to the group of events that produced
     * it, used for popups and descriptions.
     */
    private HashMap<H, MonitorEventGroup> groupsByEdge = new HashMap<H, MonitorEventGroup>();
    /**
     * Edge caches keyed by thread-monitor pair; blocked and waiting events use separate maps, so
     * one pair can carry both a blocked and a waiting edge.
     */
    private HashMap<NodeKey, H> owningEdges = new HashMap<NodeKey, H>();
    private HashMap<NodeKey, H> waitingEdges = new HashMap<NodeKey, H>();
    private HashMap<NodeKey, H> blockedEdges = new HashMap<NodeKey, H>();
    /**
     * Maps each monitor node to the last event for that monitor in events order, since later puts
     * overwrite earlier ones; used to resolve the selected node.
     */
    private HashMap<Y, MonitorEvent> eventByNode = new HashMap<Y, MonitorEvent>();
    /**
     * Set whenever a node or edge is created or a thread label is refilled; cleared only after the
     * UI-thread layout.
     */
    private boolean dirty;
    private l layout;

    private MonitorEvent selectedEvent;
    private LockHistoryPopup popup;
    private MonitorEventGroup hoveredGroup;

    protected List<MonitorEvent> events = new ArrayList<MonitorEvent>();  // synchronized via lock

    protected final Object lock = new Object();

    protected long startTime;

    public enum MonitorState {BLOCKED, WAITING, OWNING}

    protected static final Color threadColor = Color.LIGHT_GRAY;
    protected static final Color monitorColor = new Color(195, 212, 240);
    protected static final Color owningColor = new Color(223, 166, 148);
    protected static final Color blockedColor = new Color(190, 0, 0);
    protected static final Color waitingColor = new Color(212, 163, 0);

    public abstract void update(MonitorReply reply);

    public MonitorGraphPage getPage() {
        return (MonitorGraphPage) getBasePage();
    }

    public MonitorGraphView(MonitorGraphPage<?> page) {
        super(page, 0);
    }

    public MonitorEventGroup getHoveredGroup() {
        return hoveredGroup;
    }

    protected void rebuild() {
        synchronized (lock) {
            Set<H> edges = new HashSet<H>();
            Set<Y> nodes = new HashSet<Y>();

            // Every current edge and node is recorded before the graph call, so these sets hold
            // the elements present before this rebuild and are passed on to layoutGraph.
            for (Z it = graph.Ñ(); it.C(); it.B()) {
                H edge = it.K();
                edges.add(edge);
                graph.Ĕ(edge);
            }
            for (E it = graph.ê(); it.C(); it.B()) {
                Y node = it.I();
                nodes.add(node);
                graph.à(node);
            }

            groupsByEdge.clear();
            eventByNode.clear();
            // Each event adds a blocked or waiting edge from its thread to its monitor, plus an
            // owner edge only when the owner thread id is non-zero; an event with owner 0 yields a
            // single edge.
            for (MonitorEvent event : events) {
                Long monitorId = (long)event.getMonitorId();
                Y threadNode = getThreadNode(event.getThreadId());
                Y monitorNode = getMonitorNode(event);
                eventByNode.put(monitorNode, event);
                addBlockEdge(new NodeKey(event.getThreadId(), monitorId), threadNode, monitorNode, event);
                if (event.getOwnerThreadId().intValue() != 0) {
                    Y ownerNode = getThreadNode(event.getOwnerThreadId());
                    addOwnerEdge(new NodeKey(event.getOwnerThreadId(), monitorId), ownerNode, monitorNode, event);
                }
            }

            // Subclass hook, run after all edges and groups exist but before the groups are sorted
            // and the refresh is posted.
            afterRebuild();

            // Groups with more than one event are ordered by event time, oldest first, so index 0
            // is the earliest event.
            for (MonitorEventGroup group : groupsByEdge.values())
                if (group.getEvents().size() > 1)
                    Collections.sort(group.getEvents(), new Comparator<MonitorEvent>() {
                        public int compare(MonitorEvent o1, MonitorEvent o2) {
                            return Long.compare(o1.getTime(), o2.getTime());
                        }
                    });

            refreshGraph(edges, nodes);
        }
    }

    private void refreshGraph(final Set<H> edges, final Set<Y> nodes) {
        // The runnable takes lock again on the UI thread, so it waits for any rebuild that holds
        // it; layout runs only when dirty, while the graph view calls follow on every run.
        FrontendApplication.invokeLater(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (isDirty()) {
                        layoutGraph(graph, nodes, edges);
                        dirty = false;
                    }

                    graphView.ń(graph);
                    graphView.ō();
                    graphView.ú(20, 30);
                    graphView.D();
                }
            }
        });
    }

    protected boolean isDirty() {
        return dirty;
    }

    private void layoutGraph(I graph, final Set<Y> nodes, final Set<H> edges) {
        // A new layout object is built the first time and whenever the passed node set is empty,
        // as after reset, which passes empty sets.
        if (layout == null || nodes.isEmpty()) {
            layout = new l();
            layout.Ǳ((byte) 1);
            layout.ױ(60.0);
            layout.أ(30.0);
            layout.ש(30.0);
        } else {
            // keep the previous layout of the elements that were not removed
            W layoutInfo = layout.ف();
            // Filled from the previous layout's info for current edges and nodes that are absent
            // from the passed sets, then passed to graph.ß together with l.Ѽ.
            M nodeMap = com.welneria.obf.A.D.Z.B(new HashMap<>());
            for (Z it = this.graph.Ñ(); it.C(); it.B()) {
                H edge = it.K();
                if (!edges.contains(edge))
                    nodeMap.F(edge, layoutInfo.C(edge));
            }
            for (E it = this.graph.ê(); it.C(); it.B()) {
                Y node = it.I();
                if (!nodes.contains(node))
                    nodeMap.F(node, layoutInfo.B(node));
            }

            graph.ß(l.Ѽ, nodeMap);
            layout.צ((byte) 0);
        }

        for (Z it = this.graph.Ñ(); it.C(); it.B()) {
            H edge = it.K();
            graph.Ƒ(edge).ü();
            graph.Ƒ(edge).ç();
        }

        layout.B(graph);

        graph.Ǔ(50.0, 50.0);
    }

    private H addBlockEdge(NodeKey key, Y from, Y to, MonitorEvent event) {
        // A blocked event uses blockedEdges and any other event uses waitingEdges; each kind of
        // edge gets its own color when it is created.
        HashMap<NodeKey, H> map = event.isBlocked() ? blockedEdges : waitingEdges;

        H edge = map.get(key);
        if (edge == null) {
            edge = graph.ò(from, to);
            map.put(key, edge);
            $B data = graph.Ƒ(edge);
            if (event.isBlocked()) {
                data.ċ(TA.G);
                data.Ħ(fA.N);
                data.Ĳ(blockedColor);
            } else {
                data.ċ(TA.G);
                data.Ħ(fA.H);
                data.Ĳ(waitingColor);
            }
            dirty = true;
        } else if (!graph.Ý(edge)) {
            try {
                graph.Ċ(edge);
            } catch (IllegalArgumentException e) {
                map.remove(key);
                return addBlockEdge(key, from, to, event);
            }
        }
        // The group's state comes from the first event on the edge; later events are appended
        // whatever their state.
        addEventToGroup(event, (event.isBlocked() ? MonitorState.BLOCKED : MonitorState.WAITING), edge);
        return edge;
    }

    private void addEventToGroup(MonitorEvent event, MonitorState state, H edge) {
        MonitorEventGroup group = groupsByEdge.get(edge);
        if (group == null) {
            MonitorEventGroup newGroup = new MonitorEventGroup(state, event);
            groupsByEdge.put(edge, newGroup);
        } else {
            group.addEvent(event);
        }
    }

    /**
     * Returns s between bold tags; protected so subclasses can override it, with stamp carrying
     * the event's raw time.
     */
    protected String boldLabel(String s, long stamp) {
        return "<b>" + s + "</b>";
    }

    /**
     * Same caching and recovery as addBlockEdge, but keyed by owner thread and monitor, and no
     * color is set here.
     */
    private H addOwnerEdge(NodeKey key, Y from, Y to, MonitorEvent event) {
        H edge = owningEdges.get(key);
        if (edge == null) {
            edge = graph.ò(from, to);
            owningEdges.put(key, edge);
            graph.Ƒ(edge).ċ(TA.G);
            dirty = true;
        } else if (!graph.Ý(edge)) {
            try {
                graph.Ċ(edge);
            } catch (IllegalArgumentException e) {
                owningEdges.remove(key);
                return addOwnerEdge(key, from, to, event);
            }
        }
        addEventToGroup(event, MonitorState.OWNING, edge);
        return edge;
    }

    private Y getThreadNode(Long threadId) {
        Y node = threadNodes.get(threadId);
        if (node == null) {
            node = graph.Ô();
            lA data = graph.Ʃ(node);
            data.n().o(MonitorLabels.getThreadName(getContext(), threadId));
            adjustNodeSize(data);
            if (data.B() < 100.0)
                data.Ï(100.0);
            data.Ã(30.0);
            data.I(monitorColor);
            threadNodes.put(threadId, node);
            dirty = true;
        } else if (!graph.Ę(node)) {
            try {
                graph.Õ(node);
            } catch (IllegalArgumentException e) {
                // If the graph rejects the cached node, the entry is dropped and the recursion
                // creates a new node.
                threadNodes.remove(threadId);
                return getThreadNode(threadId);
            }
            lA data = graph.Ʃ(node);
            if (data.z().trim().equals("")) {
                data.n().o(MonitorLabels.getThreadName(getContext(), threadId));
                adjustNodeSize(data);
                if (data.B() < 100.0)
                    data.Ï(100.0);
                data.Ã(30.0);
                dirty = true;
            }
        }

        return node;
    }

    private Y getMonitorNode(MonitorEvent event) {
        // The monitor id is widened to long for the key, matching the Long values used in rebuild.
        Y node = monitorNodes.get((long)event.getMonitorId());
        if (node == null) {
            node = graph.Ô();
            lA data = graph.Ʃ(node);
            data.I(Color.LIGHT_GRAY);
            data.n().o(MonitorLabels.getMonitorLabel(getContext(), event));
            data.Ã(45.0);
            adjustNodeSize(data);
            monitorNodes.put((long)event.getMonitorId(), node);
            dirty = true;
        } else if (!graph.Ę(node)) {
            try {
                graph.Õ(node);
            } catch (IllegalArgumentException e) {
                monitorNodes.remove((long)event.getMonitorId());
                return getMonitorNode(event);
            }
        }

        return node;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
    }

    private ProfileDataStore getContext() {
        return ((ProfilingSession)getBasePage().getSession()).getDataStore();
    }

    /**
     * Clears every cache and the graph, marks dirty and posts a refresh with empty sets, so the
     * next layout starts from a new layout object.
     */
    public void reset() {
        threadNodes.clear();
        monitorNodes.clear();
        owningEdges.clear();
        groupsByEdge.clear();
        waitingEdges.clear();
        blockedEdges.clear();
        graph.Ð();
        eventByNode.clear();
        clearGraph();
        dirty = true;
        refreshGraph(new HashSet<H>(), new HashSet<Y>());
    }

    /**
     * Empty by default; subclasses override it to adjust the graph after rebuild.
     */
    protected void afterRebuild() {

    }

    @Override
    public void writeHtml(PrintWriter writer, File assetsDir) {
        writer.print("<br /><br />");

        writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");

        // Each event gets a header row with its blocked or waiting state, monitor id, class and
        // time since connection start in microseconds, then the waiting thread's stack. When the
        // owner id is non-zero, the owner's stack goes in a second column; otherwise the single
        // cell spans both columns.
        for (MonitorEvent event : events) {
            writer.print("<tr><td valign=\"top\" colspan=\"2\">");

            if (event.isBlocked())
                writer.print("Blocked on");
            else
                writer.print("Waiting for");

            writer.print(" monitor id <b>" + event.getMonitorId() + "</b> (a " + MonitorLabels.getMonitorClassName(getContext(), event) + ")");
            writer.print(" since " + TimeFormatter.format(
                    event.getTime() - ((ProfilingSession)getBasePage().getOwner().getSession()).getConnection().getStartTime(),
                    true, TimeFormatter.Unit.MICROSECONDS));

            writer.println("</td></tr>");

            if (event.getOwnerThreadId() == 0)
                writer.print("<tr><td valign=\"top\" colspan=\"2\">");
            else
                writer.print("<tr><td valign=\"top\">");
            writer.print("Waiting thread: <b>" + MonitorLabels.getThreadName(getContext(), event.getThreadId()) + "</b></br>");
            writer.print(StackTraceFormatter.joinFrameIds(getContext(), event.getStack(), "<br>", true));
            if (event.getOwnerThreadId() != 0) {
                writer.print("</td><td valign=\"top\">");
                writer.print("Owning thread: <b>" + MonitorLabels.getThreadName(getContext(), event.getOwnerThreadId()) + "</b></br>");
                writer.print(StackTraceFormatter.joinFrameIds(getContext(), event.getOwnerStack(), "<br>", true));
            }
            writer.print("</td></tr>");

            writer.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");
            writer.println("</td></tr>");
        }

        writer.println("</table>");
    }

    public MonitorEvent getSelectedEvent() {
        return selectedEvent;
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        // Only monitor nodes are keys in eventByNode, so selecting a thread node or nothing yields
        // null and disables the heap-walker action, which is also disabled while disconnected.
        selectedEvent = eventByNode.get(getSelectedNode());
        getPage().getToolbar().setEnabled(selectedEvent != null && ((ProfilingSession)getBasePage().getSession()).getConnection().isConnected());
    }

    @Override
    protected boolean isPopupActive() {
        return popup != null && popup.isPopupVisible();
    }

    @Override
    protected void onClick(SB node, MouseEvent event) {
        // pinChanged compares against the previous hoveredGroup before it is replaced, so a second
        // click on the same group returns with no popup change. A click where no group is found
        // hides a visible popup unless that popup was pinned.
        MonitorEventGroup group = groupsByEdge.get(node.E());
        boolean wasPopupActive = popup != null && popup.isPinned();
        boolean pinChanged = group != hoveredGroup;
        hoveredGroup = group;

        if (hoveredGroup != null) {
            if (!pinChanged)
                return;
            if (popup == null)
                popup = createPopup();
            Point loc = graphView.getLocationOnScreen();
            // A pinned popup that is still visible has its content updated in place; otherwise the
            // popup opens at the click's screen position, which is the view's screen origin plus
            // the event offset.
            if (wasPopupActive && popup.isPopupVisible())
                popup.updateContent();
            else
                popup.showPopup(loc.x + event.getX(), loc.y + event.getY());
        } else if (popup != null && popup.isPopupVisible() && !wasPopupActive)
            popup.hidePopup();
    }

    protected LockHistoryPopup createPopup() {
        return new LockHistoryPopup(this);
    }

    /**
     * Identifies a thread-monitor pair; equality needs both ids equal, while the hash is their int
     * sum, so (3, 5) and (5, 3) share a bucket but remain distinct keys.
     */
    private static class NodeKey {
        private Long threadId;
        private Long monitorId;

        public NodeKey(Long threadId, Long monitorId) {
            this.threadId = threadId;
            this.monitorId = monitorId;
        }

        @Override
        public int hashCode() {
            return threadId.intValue() + monitorId.intValue();
        }

        @Override
        public boolean equals(Object o) {
            NodeKey other = (NodeKey) o;
            return threadId.equals(other.threadId) && monitorId.equals(other.monitorId);
        }
    }

    /**
     * Collects the events behind one edge, all described under the state of the first event.
     */
    public class MonitorEventGroup {
        private MonitorState state;
        private List<MonitorEvent> events;
        private String text;

        protected MonitorEventGroup(MonitorState state, MonitorEvent event) {
            this.state = state;
            // Starts as an immutable one-element list; the first addEvent hits
            // UnsupportedOperationException and copies into an ArrayList, and later adds go
            // straight in.
            this.events = Collections.singletonList(event);
        }

        public void addEvent(MonitorEvent event) {
            try {
                events.add(event);
            } catch (UnsupportedOperationException e) {
                List<MonitorEvent> newList = new ArrayList<MonitorEvent>(events);
                newList.add(event);
                events = newList;
            }
        }

        public String getDescription() {
            // Computed once and then cached. A single event uses describeEvent(0), and several
            // events get a count instead: three blocked events give "3 blocking events (total time
            // ...)", while two owning events give " Owner for 2 events" with no total.
            if (text == null) {
                if (events.size() == 1)
                    text = describeEvent(0);
                else {
                    String suffix = null;
                    switch (state) {
                        case OWNING:
                            suffix = " Owner for " + String.valueOf(events.size()) + " events";
                            break;
                        case WAITING:
                            suffix = String.valueOf(events.size()) + " waiting events";
                            break;
                        case BLOCKED:
                            suffix = String.valueOf(events.size()) + " blocking events";
                            break;
                    }
                    text = suffix;

                    if (state != MonitorState.OWNING) {
                        // Durations from getDuration(startTime) are summed as longs and formatted
                        // as microseconds.
                        long sum = 0;
                        for (MonitorEvent event : events)
                            sum += (long)event.getDuration(startTime);
                        text += " (total time <b>" + TimeFormatter.format(sum, true, TimeFormatter.Unit.MICROSECONDS) + "</b>)";
                    }
                }
            }

            return text;
        }

        public List<MonitorEvent> getEvents() {
            return events;
        }

        public String describeEvent(int index) {
            String timeDescription = null;
            long time = events.get(index).getTime();
            switch (state) {
                case OWNING:
                    timeDescription = "Got monitor";
                    break;
                case WAITING:
                    timeDescription = "Waiting for monitor";
                    break;
                case BLOCKED:
                    timeDescription = "Blocked on monitor";
                    break;
            }

            // Owning entries carry no time; the others append the time relative to connection
            // start, passed through boldLabel with the raw time as stamp.
            if (state != MonitorState.OWNING)
                timeDescription += " since " + boldLabel(TimeFormatter.format(time - ((ProfilingSession)getBasePage().getOwner().getSession()).getConnection().getStartTime(), true, TimeFormatter.Unit.MICROSECONDS), time);

            return timeDescription;
        }

        public long[] getStack(int index) {
            long[] stackIds = state == MonitorState.OWNING ? events.get(index).getOwnerStack() : events.get(index).getStack();
            // A stack with fewer than two frame ids, such as one of length 1, yields null; owning
            // groups read the owner stack instead.
            if (stackIds.length < 2)
                return null;
            else
                return stackIds;
        }

        public int getCount() {
            return events.size();
        }
    }
}
