/*
 * Draws thread and monitor contention as a graph: each MonitorEntry in frames becomes a waiting or
 * blocked edge from its waiting thread's node to its monitor's node, plus an owning edge from the
 * owner's node when the owning thread id is non-zero. Subclasses supply frames through updateData,
 * and rebuildGraph regroups them under lock and then hands layout and repaint to the event thread.
 * Node and edge caches keyed by thread id, monitor id or MonitorKey persist across rebuilds so
 * existing elements are reused, and the dirty flag decides whether a layout pass runs. Hovering an
 * edge shows its MonitorGroup in a popup, and exportHtml writes the same entries as an HTML table.
 */
package com.zendeno.frontend.monitor;

import com.welneria.obf.B.A.E;
import com.welneria.obf.B.A.H;
import com.welneria.obf.B.A.M;
import com.welneria.obf.B.A.Y;
import com.welneria.obf.B.A.Z;
import com.welneria.obf.B.D.d;
import com.welneria.obf.B.G.G.A.w;
import com.welneria.obf.B.G.G.o;
import com.welneria.obf.B.I.$A;
import com.welneria.obf.B.I.DC;
import com.welneria.obf.B.I.QA;
import com.welneria.obf.B.I.dA;
import com.zendeno.core.comm.response.MonitorResponse;
import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.views.common.StackTraceFormatter;
import com.zendeno.frontend.views.threads.ThreadLabels;
import com.zendeno.frontend.window.common.TimeFormatter;
import com.zendeno.frontend.window.common.graph.AbstractGraphPanel;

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

public abstract class MonitorGraphPanel extends AbstractGraphPanel<MainWindow> {
    protected QA graphView = new QA();
    /**
     * Cached node per thread id; rebuildGraph does not clear it, only reset empties it, and one
     * entry is dropped when restoring its node throws.
     */
    protected HashMap<Long, Y> threadNodes = new HashMap<Long, Y>();
    /**
     * Cached node per monitor id, kept across rebuilds like threadNodes.
     */
    protected HashMap<Long, Y> monitorNodes = new HashMap<Long, Y>();
    /**
     * Frames grouped by the edge they produced; cleared at the start of every rebuild and read on
     * hover to pick the popup's group.
     */
    private HashMap<H, MonitorGroup> groupsByEdge = new HashMap<H, MonitorGroup>();

    /**
     * One edge cache per edge kind, keyed by the (thread, monitor) pair, so the same pair can
     * carry an owning edge and a waiting or blocked edge at once.
     */
    private HashMap<MonitorKey, H> owningEdges = new HashMap<MonitorKey, H>();
    private HashMap<MonitorKey, H> waitingEdges = new HashMap<MonitorKey, H>();
    private HashMap<MonitorKey, H> blockedEdges = new HashMap<MonitorKey, H>();
    /**
     * Maps each monitor node to the last frame processed for that monitor in the latest rebuild;
     * selectionChanged reads it.
     */
    private HashMap<Y, MonitorEntry> nodeFrames = new HashMap<Y, MonitorEntry>();
    /**
     * Set whenever a node or edge is created, a thread label is refilled, or reset runs; cleared
     * on the event thread after layoutGraph.
     */
    private boolean dirty;

    /**
     * Created in layoutGraph on first use, and again whenever a layout pass runs with no removed
     * nodes.
     */
    private o layout;
    private MonitorEntry selectedFrame;
    private MonitorPopup popup;
    /**
     * Group under the mouse, or null when the last hit maps to no group.
     */
    private MonitorGroup hoveredGroup;

    public MonitorPanel getMonitorPanel() {
        return (MonitorPanel) getView();
    }

    protected static final Color defaultColor = Color.LIGHT_GRAY;
    protected static final Color threadColor = new Color(195, 212, 240);
    protected static final Color contentionColor = new Color(223, 166, 148);
    protected static final Color blockedColor = new Color(190, 0, 0);
    protected static final Color waitingColor = new Color(212, 163, 0);

    /**
     * Input of rebuildGraph and exportHtml.
     */
    protected List<MonitorEntry> frames = new ArrayList<MonitorEntry>();

    /**
     * Guards the graph and caches, which are used both by rebuildGraph on the calling thread and
     * by the task updateGraphAsync queues on the event thread.
     */
    protected final Object lock = new Object();
    /**
     * Only read here, by MonitorGroup.getLabel, as the argument to getDuration.
     */
    protected long referenceTime;

    public MonitorGraphPanel(MonitorPanel<?> panel) {
        super(panel, 0);
    }

    /**
     * Called from MonitorPanel.messageReceived with each response of the panel's data class.
     */
    public abstract void updateData(MonitorResponse response);


    public MonitorGroup getHoveredGroup() {
        return hoveredGroup;
    }

    /**
     * Records every current edge and node, re-adds one waiting or blocked edge and an optional
     * owning edge per frame, then sorts groups holding more than one frame by timestamp before
     * scheduling layout.
     */
    protected void rebuildGraph() {
        synchronized (lock) {
            final Set<H> removedEdges = new HashSet<H>();
            final Set<Y> removedNodes = new HashSet<Y>();
            // Every edge present before the rebuild is recorded; for cached edges that fail
            // graphView's check, the getOrCreate methods below call the restoring method and
            // recreate the edge if that throws.
            for (Z e = graphView.ĥ(); e.C(); e.B()) {
                H edge = e.K();
                removedEdges.add(edge);
                graphView.Ŧ(edge);
            }
            for (E n = graphView.Ļ(); n.C(); n.B()) {
                Y node2 = n.I();
                removedNodes.add(node2);
                graphView.ĳ(node2);
            }

            // Groups and node frames start empty on each rebuild, while the node and edge caches
            // are kept so elements are reused.
            groupsByEdge.clear();
            nodeFrames.clear();
            for (MonitorEntry monitorFrame : frames) {
                // Widened to long to match the Long keys of monitorNodes and MonitorKey.
                Long monitorId = (long) monitorFrame.getMonitorId();
                Y threadNode = getThreadNode(monitorFrame.getWaitingThreadId());
                Y monitorNode = getMonitorNode(monitorFrame);
                nodeFrames.put(monitorNode, monitorFrame);

                getOrCreateWaitingEdge(new MonitorKey(monitorFrame.getWaitingThreadId(), monitorId), threadNode, monitorNode, monitorFrame);
                // An owning thread id of 0 gets no owner node or edge, so such a frame only
                // produces its waiting or blocked edge.
                if (monitorFrame.getOwningThreadId() != 0) {
                    Y owningThreadNode = getThreadNode(monitorFrame.getOwningThreadId());
                    getOrCreateOwningEdge(new MonitorKey(monitorFrame.getOwningThreadId(), monitorId), owningThreadNode, monitorNode, monitorFrame);
                }
            }

            // Subclass hook, called while lock is held and before the groups are sorted.
            onGraphBuilt();

            for (MonitorGroup group : groupsByEdge.values()) {
                if (group.getFrames().size() > 1) {
                    // Oldest first: timestamps 500 and 200 sort to 200, 500, so describeFrame(0)
                    // describes the earliest event.
                    Collections.sort(group.getFrames(), new Comparator<MonitorEntry>() {
                        public int compare(MonitorEntry f1, MonitorEntry f2) {
                            return (int) (f1.getTimestamp() - f2.getTimestamp());
                        }
                    });
                }
            }

            // Queued while lock is still held; the task takes lock again on the event thread, so
            // it cannot run its body until this rebuild has returned.
            updateGraphAsync(removedEdges, removedNodes);
        }
    }

    /**
     * Runs on the event thread: lays the graph out only when dirty, then passes graphView to the
     * canvas and makes further canvas calls, all under lock.
     */
    private void updateGraphAsync(final Set<H> removedEdges, final Set<Y> removedNodes) {
        GuiHelper.runOnEventThread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (isDirty()) {
                        layoutGraph(graphView, removedNodes, removedEdges);
                        dirty = false;
                    }
                    canvas.Ś(graphView);
                    canvas.ţ();
                    canvas.Ĉ(20, 30);
                    canvas.U();
                }
            }
        });
    }

    protected boolean isDirty() {
        return dirty;
    }

    /**
     * The first call, or any pass with no removed nodes, gets a freshly configured layout object;
     * otherwise the current layout's values for every edge and node not in the removed sets are
     * copied into a map attached to the graph before the layout runs.
     */
    private void layoutGraph(QA graph, Set<Y> removedNodes, Set<H> removedEdges) {
        if (layout == null || removedNodes.isEmpty()) {
            layout = new o();
            layout.ʣ((byte) 1);
            layout.ই(60);
            layout.ঋ(30);
            layout.फ़(30);
        } else {
            w ctx = layout.ল();
            // we always want to save all existing edges & nodes (except removed ones)
            M savedDPKey = d.B(new HashMap<Object, Object>());
            for (Z e = graphView.ĥ(); e.C(); e.B()) {
                H edge = e.K();
                if (!removedEdges.contains(edge)) {
                    savedDPKey.F(edge, ctx.C(edge));
                }
            }
            for (E n = graphView.Ļ(); n.C(); n.B()) {
                Y node = n.I();
                if (!removedNodes.contains(node)) {
                    savedDPKey.F(node, ctx.B(node));
                }
            }
            graph.Ĳ(o.ՙ, savedDPKey);
            layout.ज़((byte) 0);
        }
        for (Z e = graphView.ĥ(); e.C(); e.B()) {
            H edge = e.K();
            graph.ǥ(edge).Ă();
            graph.ǥ(edge).í();
        }
        layout.B(graph);
        graph.ɣ(50, 50);
    }

    /**
     * Picks the blocked or the waiting cache by the frame's isBlocked flag. A new edge gets the
     * shared style plus blockedColor or waitingColor and sets dirty; a cached edge that fails
     * graphView.İ is passed to Ŝ, and if that throws IllegalArgumentException the stale entry is
     * dropped and the method recurses exactly once, finding no entry and creating a fresh edge.
     */
    private H getOrCreateWaitingEdge(MonitorKey key, Y source, Y target, MonitorEntry monitorFrame) {
        HashMap<MonitorKey, H> edges = monitorFrame.isBlocked() ? blockedEdges : waitingEdges;
        H edge = edges.get(key);
        if (edge == null) {
            edge = graphView.Ń(source, target);
            edges.put(key, edge);
            com.welneria.obf.B.I.o edNr = graphView.ǥ(edge);

            if (monitorFrame.isBlocked()) {
                edNr.Ē(com.welneria.obf.B.I.D.f);
                edNr.İ(dA.P);
                edNr.ļ(blockedColor);
            } else {
                edNr.Ē(com.welneria.obf.B.I.D.f);
                edNr.İ(dA.J);
                edNr.ļ(waitingColor);
            }
            dirty = true;
        } else {
            if (!graphView.İ(edge)) {
                try {
                    graphView.Ŝ(edge);
                } catch (IllegalArgumentException iae) {
                    edges.remove(key);
                    return getOrCreateWaitingEdge(key, source, target, monitorFrame);
                }
            }
        }
        // Runs for both new and reused edges, so frames that share a thread, a monitor and a state
        // collect in one group.
        addToGroup(monitorFrame, monitorFrame.isBlocked() ? MonitorState.BLOCKED : MonitorState.WAITING, edge);
        return edge;
    }

    /**
     * The first frame on an edge fixes the group's state; later frames are only appended.
     */
    private void addToGroup(MonitorEntry monitorFrame, MonitorState state, H edge) {
        MonitorGroup group = groupsByEdge.get(edge);
        if (group == null) {
            group = new MonitorGroup(state, monitorFrame);
            groupsByEdge.put(edge, group);
        } else {
            group.addFrame(monitorFrame);
        }
    }

    /**
     * Called by describeFrame with the formatted time as text and the raw timestamp as value.
     */
    protected String boldText(String text, long value) {
        return "<b>" + text + "</b>";
    }

    /**
     * Same reuse-and-restore scheme as getOrCreateWaitingEdge, with a single cache and no colour
     * call, so owning edges only get the shared style.
     */
    private H getOrCreateOwningEdge(MonitorKey key, Y source, Y target, MonitorEntry monitorFrame) {
        H edge = owningEdges.get(key);
        if (edge == null) {
            edge = graphView.Ń(source, target);
            owningEdges.put(key, edge);
            com.welneria.obf.B.I.o edNr = graphView.ǥ(edge);
            edNr.Ē(com.welneria.obf.B.I.D.f);
            dirty = true;
        }else{
            if (!graphView.İ(edge)) {
                try {
                    graphView.Ŝ(edge);
                } catch (IllegalArgumentException iae) {
                    owningEdges.remove(key);
                    return getOrCreateOwningEdge(key, source, target, monitorFrame);
                }
            }
        }
        addToGroup(monitorFrame, MonitorState.OWNING, edge);
        return edge;
    }

    /**
     * A new node is labelled with the thread name, fitted to that label, given a minimum of 100
     * through realizer.B and å, and coloured with threadColor. A cached node that fails
     * graphView.Ū is passed to ĩ; if that throws IllegalArgumentException the entry is dropped and
     * the recursive call creates a new node.
     */
    private Y getThreadNode(Long threadId) {
        Y node = threadNodes.get(threadId);
        if (node == null) {
            node = graphView.Ĩ();
            $A realizer = graphView.ȁ(node);
            realizer.y().i(ThreadLabels.getThreadName(getInfoProvider(), threadId, false));
            fitNodeSize(realizer);
            if (realizer.B() < 100) {
                realizer.å(100);
            }
            realizer.Ò(30);
            realizer.I(threadColor);
            threadNodes.put(threadId, node);
            dirty = true;
        } else {
            if (!graphView.Ū(node)) {
                try {
                    graphView.ĩ(node);
                } catch (IllegalArgumentException iae) {
                    threadNodes.remove(threadId);
                    return getThreadNode(threadId);
                }
                $A realizer = graphView.ȁ(node);
                // Refills a label that is empty or only whitespace, and sets dirty so the
                // refreshed node triggers a layout pass.
                if (realizer.Å().trim().equals("")) {
                    realizer.y().i(ThreadLabels.getThreadName(getInfoProvider(), threadId, false));
                    fitNodeSize(realizer);
                    if (realizer.B() < 100) {
                        realizer.å(100);
                    }
                    realizer.Ò(30);
                    dirty = true;
                }
            }
        }
        return node;
    }

    /**
     * Keyed by monitor id, so all frames on one monitor share a node; the label comes from the
     * frame that created it and is not refreshed when the node is restored.
     */
    private Y getMonitorNode(MonitorEntry monitorFrame) {
        Y node = monitorNodes.get((long) monitorFrame.getMonitorId());
        if (node == null) {
            node = graphView.Ĩ();
            $A realizer = graphView.ȁ(node);
            realizer.I(Color.LIGHT_GRAY);
            realizer.y().i(ThreadLabels.getMonitorLabel(getInfoProvider(), monitorFrame));
            realizer.Ò(45);
            fitNodeSize(realizer);
            monitorNodes.put((long) monitorFrame.getMonitorId(), node);
            dirty = true;
        } else {
            if (!graphView.Ū(node)) {
                try {
                    graphView.ĩ(node);
                } catch (IllegalArgumentException iae) {
                    // Long.valueOf gives the same boxed key that put stored above.
                    monitorNodes.remove(Long.valueOf(monitorFrame.getMonitorId()));
                    return getMonitorNode(monitorFrame);
                }
            }
        }
        return node;
    }

    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
    }

    /**
     * Source of thread names and monitor labels for the helper calls throughout this class.
     */
    private SessionViewPanel getInfoProvider() {
        return ((MainWindow) getView().getWindow()).getSessionViewPanel();
    }

    /**
     * Empties every cache and clears graphView, then queues a forced update with empty removal
     * sets, which makes layoutGraph build a fresh layout object.
     */
    public void reset() {
        monitorNodes.clear();
        threadNodes.clear();
        owningEdges.clear();
        groupsByEdge.clear();
        waitingEdges.clear();
        blockedEdges.clear();
        graphView.Ĥ();
        nodeFrames.clear();
        resetView();
        dirty = true;
        updateGraphAsync(new HashSet<H>(), new HashSet<Y>());
    }

    /**
     * Empty by default.
     */
    protected void onGraphBuilt() {
    }

    protected void nodeActivated(Y node) {
    }

    /**
     * Writes three rows per entry: the status line with monitor id, class and start time; the
     * waiting stack, with the owning stack in a second column when the owner id is non-zero; then
     * a rule row.
     */
    public void exportHtml(PrintWriter out, File dir) {
        out.print("<br /><br />");
        out.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");

        for (MonitorEntry mentry : frames) {
            out.print("<tr><td valign=\"top\" colspan=\"2\">");
            if (mentry.isBlocked()) {
                out.print("Blocked on");
            } else {
                out.print("Waiting for");
            }
            out.print(" monitor id <b>" + mentry.getMonitorId() + "</b> (a " + ThreadLabels.getMonitorClassName(getInfoProvider(), mentry) + ")");
            // Start time relative to session start: a timestamp of 1500 with a start of 500 prints
            // 1000 microseconds, formatted by TimeFormatter.
            out.print(" since " + TimeFormatter.format(mentry.getTimestamp() - ((MainWindow) getView().getParentView().getWindow()).getSessionController().getStartTime(), true, TimeFormatter.Unit.MICROSECONDS));
            out.println("</td></tr>");


            // Without an owner the waiting cell spans both columns.
            if (mentry.getOwningThreadId() == 0) {
                out.print("<tr><td valign=\"top\" colspan=\"2\">");
            } else {
                out.print("<tr><td valign=\"top\">");
            }
            out.print("Waiting thread: <b>" + ThreadLabels.getThreadName(getInfoProvider(), mentry.getWaitingThreadId(), false) + "</b></br>");
            out.print(StackTraceFormatter.format(getInfoProvider(), mentry.getWaitingStack(), "<br>", true));

            if (mentry.getOwningThreadId() != 0) {
                out.print("</td><td valign=\"top\">");
                out.print("Owning thread: <b>" + ThreadLabels.getThreadName(getInfoProvider(), mentry.getOwningThreadId(), false) + "</b></br>");
                out.print(StackTraceFormatter.format(getInfoProvider(), mentry.getOwningStack(), "<br>", true));
            }

            out.print("</td></tr>");

            out.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");

            out.println("</td></tr>");
        }
        out.println("</table>");
    }

    public MonitorEntry getSelectedFrame() {
        return selectedFrame;
    }

    /**
     * Only monitor nodes map to a frame, so selecting a thread node, or nothing, sets
     * selectedFrame to null; the popup button is also disabled while the session is not connected.
     */
    protected void selectionChanged(boolean middle) {
        selectedFrame = nodeFrames.get(getSelectedNode());
        getMonitorPanel().getPopupButton().setEnabled(selectedFrame != null && ((MainWindow) getView().getWindow()).getSessionController().isConnected());
    }

    protected boolean isPopupShowing() {
        return popup != null && popup.isPopupVisible();
    }

    /**
     * Hovering the same group again returns early. When a new group is hovered, a pinned popup
     * that is already visible is refreshed in place and any other popup is shown at the mouse;
     * when no group is hovered, only a visible popup that is not pinned is hidden.
     */
    protected void mouseOverHit(DC hit, MouseEvent event) {
        final MonitorGroup g = groupsByEdge.get(hit.j());
        boolean popupVisibleBefore = popup != null && popup.isPinned();
        // True when the hovered group differs from the one seen on the previous event.
        boolean hasWorked = g != hoveredGroup;
        hoveredGroup = g;
        if (hoveredGroup != null) {
            if (!hasWorked) {
                return;
            }
            if (popup == null) {
                popup = createPopup();
            }

            // The canvas's screen origin plus the event's canvas-relative position gives the
            // popup's screen position.
            Point location = canvas.getLocationOnScreen();
            if (popupVisibleBefore && popup.isPopupVisible()) {
                popup.refresh();
            } else {
                popup.showPopup(location.x + event.getX(), location.y + event.getY());
            }

        } else {
            if (popup != null && popup.isPopupVisible() && !popupVisibleBefore) {
                popup.hidePopup();
            }
        }
    }

    protected MonitorPopup createPopup() {
        return new MonitorPopup(this);
    }

    /**
     * BLOCKED and WAITING come from the waiting side of a frame, OWNING from its owner.
     */
    public static enum MonitorState {
        BLOCKED, WAITING, OWNING
    }

    /**
     * Frames that share one edge, with the state of the first; it builds the popup text and picks
     * the stack that matches that state.
     */
    public class MonitorGroup {
        private String label;
        private MonitorState state;
        private List<MonitorEntry> frameList;

        protected MonitorGroup(MonitorState state, MonitorEntry mentry) {
            this.state = state;
            this.frameList = Collections.singletonList(mentry);
        }

        public void addFrame(MonitorEntry mentry) {
            try {
                frameList.add(mentry);
            } catch (UnsupportedOperationException uoe) {
                // the initial singleton list is immutable, switch to a mutable copy
                frameList = new ArrayList<MonitorEntry>(frameList);
                frameList.add(mentry);
            }
        }

        /**
         * Computed on the first call and returned as is afterwards. One frame gives
         * describeFrame(0); more give a count, and waiting or blocked groups add the summed
         * durations, e.g. three waits of 100, 200 and 300 give a total of 600 microseconds
         * formatted by TimeFormatter.
         */
        public String getLabel() {
            if (label == null) {
                if (frameList.size() == 1) {
                    label = describeFrame(0);
                } else {
                    switch (state) {
                        case OWNING:
                            label = " Owner for " + String.valueOf(frameList.size()) + " events";
                            break;
                        case WAITING:
                            label = String.valueOf(frameList.size()) + " waiting events";
                            break;
                        case BLOCKED:
                            label = String.valueOf(frameList.size()) + " blocking events";
                            break;
                    }
                    if (state != MonitorState.OWNING) {
                        long sum = 0;
                        for (MonitorEntry mentry : frameList) {
                            sum += mentry.getDuration(referenceTime);
                        }
                        label += " (total time <b>" + TimeFormatter.format(sum, true, TimeFormatter.Unit.MICROSECONDS) + "</b>)";
                    }
                }
            }
            return label;
        }

        public List<MonitorEntry> getFrames() {
            return frameList;
        }

        /**
         * Owning frames only get "Got monitor"; other states add the start time relative to
         * session start through boldText.
         */
        public String describeFrame(int i) {
            String label = null;
            long ts = frameList.get(i).getTimestamp();
            switch (state) {
                case OWNING:
                    label = "Got monitor";
                    break;
                case WAITING:
                    label = "Waiting for monitor";
                    break;
                case BLOCKED:
                    label = "Blocked on monitor";
                    break;
            }
            if (state != MonitorState.OWNING) {
                label += " since " + boldText(TimeFormatter.format(ts - ((MainWindow) MonitorGraphPanel.this.getView().getParentView().getWindow()).getSessionController().getStartTime(), true, TimeFormatter.Unit.MICROSECONDS), ts);
            }
            return label;
        }

        /**
         * Uses the owning stack for OWNING groups and the waiting stack for the others; stacks
         * with fewer than two entries return null, so callers must handle null.
         */
        public long[] getFrameStack(int selectedIndex) {
            final long[] stack;
            if (state == MonitorState.OWNING) {
                stack = frameList.get(selectedIndex).getOwningStack();
            } else {
                stack = frameList.get(selectedIndex).getWaitingStack();
            }
            if (stack.length < 2) {
                return null;
            }
            return stack;
        }

        public int getFrameCount() {
            return frameList.size();
        }
    }

    /**
     * Key for the edge caches: two keys are equal when both ids are equal, and neither id may be
     * null, as equals and hashCode dereference both.
     */
    private static class MonitorKey {
        private Long threadId;
        private Long monitorId;

        public MonitorKey(Long threadId, Long monitorId) {
            this.threadId = threadId;
            this.monitorId = monitorId;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MonitorKey that = (MonitorKey) o;

            if (!threadId.equals(that.threadId)) return false;
            if (!monitorId.equals(that.monitorId)) return false;

            return true;
        }

        public int hashCode() {
            int result = threadId.hashCode();
            // Combines both ids with the usual 31 multiplier, consistent with equals.
            result = 31 * result + monitorId.hashCode();
            return result;
        }
    }
}
