/*
 * Builds a graph of locks and threads from a HeapCommand's records and decides whether that graph
 * shows a deadlock. updateGraph strips the current graph and then walks the records. For each
 * record it fetches or creates a lock node, a thread node and a waiting edge. When getGcCount is
 * nonzero it also adds a held-lock node and a got-monitor edge. The lookup maps keep items across
 * updates, so existing items are re-added instead of rebuilt. A second pass over the records, plus
 * one check on the graph, sets noDeadlock, and a runnable queued on the Swing event thread then
 * shows either emptyGraph or graph, laying graph out only when changed is set.
 */
package com.zendeno.frontend.monitors;

import com.welneria.obf.B.A.E;
import com.welneria.obf.B.A.H;
import com.welneria.obf.B.A.X;
import com.welneria.obf.B.A.Y;
import com.welneria.obf.B.I.$B;
import com.welneria.obf.B.I.G;
import com.welneria.obf.B.I.LA;
import com.welneria.obf.B.I.XA;
import com.welneria.obf.B.I.bA;
import com.welneria.obf.B.I.l;
import com.welneria.obf.B.I.nA;
import com.zendeno.core.comm.messages.HeapCommand;
import com.zendeno.core.model.HeapSnapshotRecord;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.detail.StackTraceFormatter;
import com.zendeno.frontend.actions.ZoomablePanel;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class DeadlockGraphView extends ZoomablePanel<MainWindow> {
    /**
     * Set by updateGraph and read later by the runnable it queues, which shows emptyGraph while
     * this is true.
     */
    private boolean noDeadlock = true;
    private G graph = new G();
    /**
     * Built once per view by createEmptyGraph and shown in place of graph whenever no deadlock is
     * found.
     */
    private G emptyGraph = createEmptyGraph();

    /** Maps lock ids to their nodes */
    private HashMap<Long, X> lockNodes = new HashMap<Long, X>();

    /** Maps thread ids to their nodes */
    private HashMap<Long, X> threadNodes = new HashMap<Long, X>();

    /** Maps MonitorKey(lock id, thread id) to the "got monitor" edges */
    private HashMap<MonitorKey, H> gotMonitorEdges = new HashMap<MonitorKey, H>();

    /** Maps Edge to tooltip string */
    private HashMap<H, String> edgeLabels = new HashMap<H, String>();

    /** Maps lock nodes to their waiting edges */
    private HashMap<X, H> waitingEdges = new HashMap<X, H>();

    /** Lock nodes that are held by a thread */
    private HashSet<X> deadlockedNodes = new HashSet<X>();

    /** Whether anything has changed in the graph and needs to be laid out */
    private boolean changed;

    public DeadlockGraphView(DeadlockDetectionView parent) {
        super(parent, 0);
        setModel(new Model(this));

        setSelectionEnabled(false);
    }

    public DeadlockDetectionView getOwner() {
        return (DeadlockDetectionView)getProvider();
    }

    /**
     * Each record supplies the thread id (getIndex), the lock id given to the waiting edge
     * (getEndTime), the frames for that wait (getRefs) and, when getGcCount is nonzero, a held
     * lock id with its own frames (getBackRefs).
     */
    public void updateGraph(HeapCommand cmd) {
        // Both cursor loops pass each edge to Ć and then each node to ð before the records are
        // read; the maps still hold these items, so the lookups below find them and re-add them
        // with Ä or ý when graph.Ï or graph.ĉ reports false.
        Y edgeCursor = graph.Æ();
        while (edgeCursor.C()) {
            H edge = edgeCursor.K();
            graph.Ć(edge);
            edgeCursor.B();
        }
        E nodeCursor = graph.Ý();
        while (nodeCursor.C()) {
            X node = nodeCursor.I();
            graph.ð(node);
            nodeCursor.B();
        }
        deadlockedNodes.clear();

        // Set again below by any creation or label refresh; the queued runnable calls layoutGraph
        // only when it is true.
        changed = false;

        List pairs = cmd.getRecords();
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            HeapSnapshotRecord rec = (HeapSnapshotRecord)it.next();

            // Boxed the same way threadNode boxes getIndex, so MonitorKey and threadNodes see
            // equal Long ids for the same thread.
            Long threadId = _Long.valueOf(rec.getIndex());
            X lockNode = lockNode(rec.getEndTime());
            X threadNode = threadNode(rec);

            waitingEdge(lockNode, threadNode, rec.getRefs());

            // A zero getGcCount means the record holds no lock; otherwise that id names a held
            // lock, which is marked in deadlockedNodes and tied to the thread by an edge keyed by
            // (held lock id, thread id).
            if (rec.getGcCount().intValue() != 0) {
                lockNode = lockNode(rec.getGcCount());
                deadlockedNodes.add(lockNode);

                gotMonitorEdge(new MonitorKey(rec.getGcCount(), threadId), lockNode, threadNode, rec.getBackRefs());
            }

        }

        // Look for waiting threads whose lock is held by a thread
        noDeadlock = true;
        // This runs only after every held lock is known. For example, if record A holds lock 7 and
        // record B holds nothing but waits on 7, the node for 7 is already in deadlockedNodes, so
        // noDeadlock becomes false.
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            HeapSnapshotRecord rec = (HeapSnapshotRecord)it.next();
            if (rec.getGcCount().intValue() == 0) {
                // lockNode returns the node created in the first pass for this id, so the set
                // lookup compares the same object.
                X lockNode = lockNode(rec.getEndTime());
                if (deadlockedNodes.contains(lockNode)) noDeadlock = false;
            }
        }

        // The static A call is consulted only when the pass above found nothing; noDeadlock stays
        // true only if that call returns an empty collection.
        if (noDeadlock) {
            // Final check on the graph itself
            noDeadlock = com.welneria.obf.B.F.I.A(graph, false).size() == 0;
        }

        // Canvas work is queued on the Swing event thread; noDeadlock and changed are read when
        // the runnable runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (noDeadlock) {
                    canvas.Ļ(emptyGraph);
                    canvas.Ģ(0, 0, 0, 0);
                    canvas.ń();
                    canvas.Ĥ(0, 0);
                    canvas.ù(21, 31);
                } else {
                    // Layout is skipped when no node, edge or label was created or refreshed
                    // during this update.
                    if (changed) layoutGraph(graph);
                    canvas.Ļ(graph);
                    canvas.ń();
                    canvas.ù(20, 30);
                }
                canvas.D();
            }
        });
    }

    /**
     * Runs a layouter configured with fixed values over graph, then passes 50, 50 to graph.ǀ;
     * called only from the runnable in updateGraph.
     */
    private void layoutGraph(G graph) {
        com.welneria.obf.B.G.F.C LD = new com.welneria.obf.B.G.F.C();

        LD.ү(60.0);
        LD.Ң(30.0);
        LD.Ӏ(30.0);
        LD.Ҿ((byte)0);
        LD.ƻ((byte)1);

        LD.B(graph);
        graph.ǀ(50, 50);
    }

    /**
     * Keyed by lock node alone, so one waiting edge is kept per lock node whatever threadNode is
     * passed later. With fewer than two frames the tooltip is plain text, so a one-frame array
     * gives just "Waiting for monitor"; longer arrays are formatted into an HTML tooltip.
     */
    private H waitingEdge(X lockNode, X threadNode, long frames[]) {
        H waitingEdge = waitingEdges.get(lockNode);
        if (waitingEdge == null) {
            // We're seeing this edge for the first time. Create it
            // and remember it.
            waitingEdge = graph.å(lockNode, threadNode);
            waitingEdges.put(lockNode, waitingEdge);
            nA edgeView = graph.Ɓ(waitingEdge);
            edgeView.ć(LA.G);
            edgeView.ġ(XA.N);
            if (frames.length < 2) {
                edgeLabels.put(waitingEdge, "Waiting for monitor");
            } else {
                edgeLabels.put(waitingEdge, "<html>Waiting for monitor in<br>" +
                   StackTraceFormatter.formatFrames(getSettings(), frames, "<br>", true) +
                   "</html>");
            }
            changed = true;
        } else {
            // We've seen this edge. Make it visible again.
            if (!graph.Ï(waitingEdge)) {
                // After the stale entry is removed, the recursive call misses the map and takes
                // the creation branch, so the recursion ends after one level.
                try {
                    graph.Ä(waitingEdge);
                } catch (IllegalArgumentException ex) {
                    // Start over with a fresh edge
                    waitingEdges.remove(lockNode);
                    return waitingEdge(lockNode, threadNode, frames);
                }
            }
        }
        return waitingEdge;
    }

    /**
     * Same create-or-re-add pattern as waitingEdge, but keyed by MonitorKey so each held-lock and
     * thread pair gets its own edge, and the edge view gets no ġ call.
     */
    private H gotMonitorEdge(MonitorKey key, X lockNode, X threadNode, long frames[]) {
        H waitingEdge = gotMonitorEdges.get(key);
        if (waitingEdge == null) {
            // We're seeing this edge for the first time. Create it
            // and remember it.
            waitingEdge = graph.å(lockNode, threadNode);
            gotMonitorEdges.put(key, waitingEdge);
            nA edgeView = graph.Ɓ(waitingEdge);
            edgeView.ć(LA.G);
            if (frames.length < 2) {
                edgeLabels.put(waitingEdge, "Got monitor");
            } else {
                edgeLabels.put(waitingEdge, "<html>Got monitor in<br>" +
                   StackTraceFormatter.formatFrames(getSettings(), frames, "<br>", true) +
                   "</html>");
            }
            changed = true;
        } else {
            // We've seen this edge. Make it visible again.
            if (!graph.Ï(waitingEdge)) {
                try {
                    graph.Ä(waitingEdge);
                } catch (IllegalArgumentException ex) {
                    // Start over with a fresh edge
                    gotMonitorEdges.remove(key);
                    return gotMonitorEdge(key, lockNode, threadNode, frames);
                }
            }
        }
        return waitingEdge;
    }

    /**
     * Creates a node labelled by LabelFormatter.formatName for the id; when B() reports under 100,
     * Ì(100.0) is called, and À always receives 30. A failed re-add drops the entry and recurses
     * once into the creation branch.
     */
    private X lockNode(Long id) {
        X lockNode = lockNodes.get(id);
        if (lockNode == null) {
            // We're seeing this node for the first time. Create it
            // and remember it.
            lockNode = graph.É();
            bA itemView = graph.Ƙ(lockNode);
            itemView.n().p(LabelFormatter.formatName(getSettings(), id));
            fitItemToLabel(itemView);
            if (itemView.B() < 100.0) itemView.Ì(100.0);
            itemView.À(30.0);
            lockNodes.put(id, lockNode);
            changed = true;
        } else {
            // We've seen this node. Make it visible again.
            if (!graph.ĉ(lockNode)) {
                try {
                    graph.ý(lockNode);
                } catch (IllegalArgumentException ex) {
                    // Start over with a fresh node
                    lockNodes.remove(id);
                    return lockNode(id);
                }
                bA itemView = graph.Ƙ(lockNode);
                // A re-added node whose label text is blank gets its label and the same size calls
                // as on creation, and changed is set.
                if (itemView.x().trim().equals("")) {
                    itemView.n().p(LabelFormatter.formatName(getSettings(), id));
                    fitItemToLabel(itemView);
                    if (itemView.B() < 100.0) itemView.Ì(100.0);
                    itemView.À(30.0);
                    changed = true;
                }
            }
        }
        return lockNode;
    }

    /**
     * Keyed by getIndex; the label from formatThread is set only on creation, so a reused node
     * keeps the text of the record that first created it.
     */
    private X threadNode(HeapSnapshotRecord rec) {

        X threadNode = threadNodes.get(_Long.valueOf(rec.getIndex()));
        if (threadNode == null) {
            // We're seeing this node for the first time. Create it
            // and remember it.
            threadNode = graph.É();
            bA itemView = graph.Ƙ(threadNode);
            itemView.I(Color.LIGHT_GRAY);
            itemView.n().p(LabelFormatter.formatThread(getSettings(),rec));
            itemView.À(45.0);
            fitItemToLabel(itemView);
            threadNodes.put(_Long.valueOf(rec.getIndex()), threadNode);
            changed = true;
        } else {
            // We've seen this node. Make it visible again.
            if (!graph.ĉ(threadNode)) {
                try {
                    graph.ý(threadNode);
                } catch (IllegalArgumentException ex) {
                    // Start over with a fresh node
                    threadNodes.remove(_Long.valueOf(rec.getIndex()));
                    return threadNode(rec);
                }
            }
        }
        return threadNode;
    }

    protected String getTitle() {
        return "Deadlock detection graph";
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // Mouse wheel events are ignored here
    }

    /**
     * Static so it can run during field initialisation; the labelled item built here is what the
     * canvas shows when no deadlock is found.
     */
    private static G createEmptyGraph() {
        G emptyGraph = new G();
        bA itemView = emptyGraph.Ɲ();
        l label = new l("No deadlock detected.", (byte)4);
        label.Á(14);
        label.d(1);

        itemView.h(label);
        itemView.e(30, 30, 300, 20);
        itemView.I(Color.WHITE);
        itemView.y(Color.WHITE);

        emptyGraph.Ʋ(itemView);

        return emptyGraph;
    }

    /**
     * Two keys are equal when both ids are equal. hashCode sums the low 32 bits of the two ids, so
     * (3, 5) and (5, 3) share hash 8 but remain distinct keys.
     */
    private static class MonitorKey {

        private Long ownerId;
        private Long threadId;

        public MonitorKey(Long ownerId, Long threadId) {
            this.ownerId = ownerId;
            this.threadId = threadId;
        }

        public int hashCode() {
            return ownerId.intValue() + threadId.intValue();
        }

        public boolean equals(Object obj) {
            MonitorKey other = (MonitorKey)obj;
            return ownerId.equals(other.ownerId) && threadId.equals(other.threadId);
        }
    }

    /**
     * The settings passed to the LabelFormatter and StackTraceFormatter calls come from the main
     * window's main panel.
     */
    private MainViewPanel getSettings() {
        return ((MainWindow)getProvider().getMainWindow()).getMainPanel();
    }

    /**
     * Returns the text stored in edgeLabels under the key from arrowStyle.D(), or null when no
     * entry exists.
     */
    protected String getTooltip($B arrowStyle) {
        return edgeLabels.get(arrowStyle.D());
    }

    /**
     * graph and deadlockedNodes are left as they are, and the next updateGraph empties both. Every
     * lookup in that update misses, so all nodes and edges are created afresh and changed is set.
     */
    public void clear() {
        lockNodes.clear();
        threadNodes.clear();
        gotMonitorEdges.clear();
        edgeLabels.clear();
        waitingEdges.clear();
    }
}
