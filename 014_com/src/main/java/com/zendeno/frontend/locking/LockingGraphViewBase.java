/*
 * Builds and shows a graph of thread and monitor nodes from the MonitorEntry list in events. Each
 * waiting or blocked thread, and any owning thread, is linked to the monitor it concerns.
 * rebuildGraph runs under lock: it reuses nodes and edges cached by thread id, monitor id and
 * (thread, monitor) key, files every entry under the edge it produced, then hands repainting to
 * refreshGraphAsync, which takes the same lock. The dirty flag is set whenever a node or edge is
 * created or relabelled, and it decides whether that refresh runs prepareGraph. Clicking an edge
 * opens a StackTracePanel for its MonitorGroup, and export writes the same entries as an HTML
 * table.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.StackNodeRegistry;
import com.zendeno.core.comm.snapshot.LockingData;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.frontend.graph.actions.GraphEdit;
import com.zendeno.frontend.monitors.MonitorLabels;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;

import d.f.e.a.an;
import d.i.am;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LockingGraphViewBase extends GraphComponent<SessionFrame,
        GraphEdit> {

    /**
     * Kind of relation an edge stands for. It fixes the edge colour and group wording, and only
     * BLOCKED and WAITING groups report a total time.
     */
    public enum MonitorState {
        BLOCKED,
        WAITING,
        OWNING
    }
	
	/**
	 * Nodes cached by thread id and by monitor id, so every event naming the same thread or
	 * monitor reuses one node across rebuilds; only reset empties them.
	 */
	protected ClassLookup<d.c.r> threadNodes = new ClassMap<>();
	protected ClassLookup<d.c.r> monitorNodes = new ClassMap<>();

	private HashMap<d.c.f, MonitorGroup> groupsByNode = new HashMap<>();
	/**
	 * Edge caches keyed by (thread id, monitor id), one per relation kind, so repeated events for
	 * the same pair land on one edge and one group. Unlike groupsByNode, they survive
	 * rebuildGraph.
	 */
	private HashMap<MonitorKey, d.c.f> owningNodes = new HashMap<>();
	private HashMap<MonitorKey, d.c.f> blockedNodes = new HashMap<>();
	private HashMap<MonitorKey, d.c.f> waitingNodes = new HashMap<>();
	/**
	 * Holds the last event in events that named each monitor, because later puts overwrite earlier
	 * ones; selecting a thread node therefore finds no event.
	 */
	private HashMap<d.c.r, MonitorEntry> eventByMonitorNode = new HashMap<>();

    /**
     * The refresh on the event thread runs prepareGraph only while this is true, then clears it.
     */
    protected volatile boolean dirty;

    /**
     * Object built and kept by prepareGraph; a new one is made when it is null or when the refresh
     * had no old nodes.
     */
    private d.f.e.r graph;
	private MonitorEntry selectedEvent;
	private StackTracePanel popup;

	private MonitorGroup selectedGroup;
    /**
     * Stack registry from the latest LockingData, needed to resolve waiting and owning stacks in
     * export and MonitorGroup.getStackTrace.
     */
    private StackNodeRegistry eventConfig;

	protected static final Color LIGHT_GRAY_COLOR = Color.LIGHT_GRAY;
	protected static final Color THREAD_NODE_COLOR = new Color(195, 212, 240);
	protected static final Color OWNER_NODE_COLOR = new Color(223, 166, 148);
	protected static final Color BLOCKED_EDGE_COLOR = new Color(190, 0, 0);
	protected static final Color WAITING_EDGE_COLOR = new Color(212, 163, 0);

	protected List<MonitorEntry> events = new ArrayList<>();

	/**
	 * Guards the graph model and all caches between rebuildGraph and the event-thread refresh.
	 */
	protected final Object lock = new Object();

    protected long totalTime;

    public LockingGraphViewBase(MonitorBase<?> panel) {
        super(panel, 0);
    }

	public HashMap<d.c.f, MonitorGroup> getGroupMap() {
		return groupsByNode;
	}

	public ClassLookup<d.c.r> getThreadNodes() {
		return threadNodes;
	}

    public ClassLookup<d.c.r> getMonitorNodes() {
        return monitorNodes;
    }

    @Override
    protected void onReset() {
    }

    public MonitorBase getPanel() {
        return (MonitorBase) getOwnerView();
    }

    public MonitorGroup getSelectedGroup() {
		return selectedGroup;
	}

    public void setEventConfig(StackNodeRegistry eventConfig) {
        this.eventConfig = eventConfig;
    }

    @Override
    protected bo createModel() {
        return new bo();
    }

    /**
     * Everything the two iterators over graphModel yield is recorded first, so prepareGraph can
     * tell elements that existed before this rebuild from new ones. The helpers below then restore
     * cached nodes and edges on demand instead of recreating them.
     */
    protected void rebuildGraph() {
        synchronized (lock) {

            Set<d.c.f> oldEdges = new HashSet<>();
            Set<d.c.r> oldNodes = new HashSet<>();
            for (d.c.g e = graphModel.s(); e.d(); ) {
                d.c.f edge = e.h();
                oldEdges.add(edge);
                graphModel.c(edge);
                e.b();
            }

			for (d.c.s n = graphModel.r(); n.d(); ) {
				d.c.r node = n.k();
				oldNodes.add(node);
				removeNode(node);
				n.b();
			}

			groupsByNode.clear();
            eventByMonitorNode.clear();

			for (MonitorEntry event : events) {
				long monitorId = event.getMonitorId();
				d.c.r threadNode = getThreadNode(event.getWaitingThreadId());
				d.c.r monitorNode = getMonitorNode(event);
                eventByMonitorNode.put(monitorNode, event);
                addBlockedNode(new MonitorKey(event.getWaitingThreadId(), monitorId), threadNode, monitorNode, event);
                // An owning thread id of 0 means no owner is known, so no owner edge is drawn;
                // export and describeThread treat 0 the same way.
                if (event.getOwningThreadId() != 0) {
                    d.c.r ownerNode = getThreadNode(event.getOwningThreadId());
                    addOwningNode(new MonitorKey(event.getOwningThreadId(), monitorId), ownerNode, monitorNode, event);
				}
			}

			// Subclass hook, run after all edges exist but before groups are sorted and the
			// refresh is queued.
			afterRebuild();

			// Only groups with more than one entry are sorted by MonitorEntry.BY_TIME; those are
			// the ones whose list addEvent already replaced with an ArrayList.
			for (MonitorGroup group : groupsByNode.values()) {
				if (group.getEvents().size() > 1) {
					group.getEvents().sort(MonitorEntry.BY_TIME);
				}
			}

			refreshGraphAsync(oldEdges, oldNodes);
		}
	}

    /**
     * Takes lock again on the event thread, so it cannot interleave with a rebuild. prepareGraph
     * runs only when dirty, while the calls on graphView run on every refresh.
     */
    private void refreshGraphAsync(Set<d.c.f> oldEdges, Set<d.c.r> oldNodes) {
        IconLoader.runOnEventThread(() -> {
            synchronized (lock) {
                if (isDirty()) {
                    prepareGraph(graphModel, oldNodes, oldEdges);
                    dirty = false;
                }
                graphView.a(graphModel);
                graphView.G();
                graphView.a(20, 30);
                graphView.F();
            }
        });
    }

    protected boolean isDirty() {
        return dirty;
    }

    /**
     * The parameter graph shadows the field here: plain graph is the bo model passed in, and
     * this.graph is the stored object. An empty oldNodes set, as reset passes, forces a fresh
     * object with fixed settings.
     */
    private void prepareGraph(bo graph, Set<d.c.r> oldNodes, Set<d.c.f> oldEdges) {
        if (this.graph == null || oldNodes.isEmpty()) {
            this.graph = new d.f.e.r();
            this.graph.a((byte) 1);
            this.graph.b(60.0);
            this.graph.c(30.0);
            this.graph.e(30.0);
        } else {
            // keep the current positions of the elements that were there before
            an locations = this.graph.O();
            // Receives only values absent from the old sets, i.e. nodes and edges added by this
            // rebuild, each paired with what locations returns for it.
            d.c.d_2 nodeMap = am.c(new HashMap());
            for (d.c.g e = graphModel.s(); e.d(); ) {
                d.c.f edge = e.h();
                if (!oldEdges.contains(edge)) {
                    nodeMap.a(edge, locations.b(edge));
                }
                e.b();
            }

            for (d.c.s n = graphModel.r(); n.d(); ) {
                d.c.r node = n.k();
                if (!oldNodes.contains(node)) {
                    nodeMap.a(node, locations.a(node));
                }
                n.b();
            }
            graph.a(d.f.e.r.m, nodeMap);
            this.graph.e((byte) 0);
        }

        for (d.c.g e = graphModel.s(); e.d(); ) {
            d.c.f edge = e.h();
            graph.k(edge).e();
            graph.k(edge).b();
            e.b();
        }

        this.graph.b_(graph);
        graph.b(50.0, 50.0);
    }

    /**
     * Picks blockedNodes or waitingNodes by event.isBlocked() and reuses the edge cached there for
     * the key. If reinserting it throws IllegalArgumentException, the key is dropped and the
     * method calls itself. That call finds no entry and creates a new edge, so it recurses at most
     * once, and the event joins exactly one group.
     */
    private d.c.f addBlockedNode(MonitorKey key, d.c.r threadNode, d.c.r monitorNode, MonitorEntry event) {
		HashMap<MonitorKey, d.c.f> nodeMap = event.isBlocked() ? blockedNodes : waitingNodes;
		d.c.f node = nodeMap.get(key);
		if (node == null) {
			node = graphModel.a(threadNode, monitorNode);
			nodeMap.put(key, node);
			bf attrs = graphModel.k(node);
			if (event.isBlocked()) {
				attrs.b(d.j.k.b);
				attrs.a(ej.h);
				attrs.a(BLOCKED_EDGE_COLOR);
			} else {
				attrs.b(d.j.k.b);
				attrs.a(ej.a);
				attrs.a(WAITING_EDGE_COLOR);
			}
			dirty = true;
		} else if (!graphModel.j(node)) {
			try {
				graphModel.d(node);
			} catch (IllegalArgumentException e) {
                // the edge cannot be reinserted, create a new one
                nodeMap.remove(key);
                return addBlockedNode(key, threadNode, monitorNode, event);
			}
		}
		addGroupEvent(event, event.isBlocked() ? MonitorState.BLOCKED : MonitorState.WAITING, node);
		return node;
	}

	/**
	 * The first event for an edge creates the group and fixes its state; later events are appended
	 * whatever type is passed.
	 */
	private void addGroupEvent(MonitorEntry event, MonitorState type, d.c.f edge) {
		MonitorGroup group = groupsByNode.get(edge);
		if (group == null) {
			group = new MonitorGroup(type, event);
			groupsByNode.put(edge, group);
		} else {
			group.addEvent(event);
		}
	}

	/**
	 * Same reuse, reinsert and retry-once pattern as addBlockedNode, keyed in owningNodes, with no
	 * colour set.
	 */
	private d.c.f addOwningNode(MonitorKey key, d.c.r threadNode, d.c.r monitorNode, MonitorEntry event) {
		d.c.f node = owningNodes.get(key);
		if (node == null) {
			node = graphModel.a(threadNode, monitorNode);
			owningNodes.put(key, node);
			graphModel.k(node).b(d.j.k.b);
			dirty = true;
		} else if (!graphModel.j(node)) {
            try {
                graphModel.d(node);
            } catch (IllegalArgumentException e) {
                // the edge cannot be reinserted, create a new one
                owningNodes.remove(key);
                return addOwningNode(key, threadNode, monitorNode, event);
            }
        }

		addGroupEvent(event, MonitorState.OWNING, node);
		return node;
	}

	/**
	 * Returns the cached node for the id or creates, labels and styles one. A cached node that
	 * fails graphModel.i is reinserted; if that throws, the id is dropped and the call repeats
	 * once to build a fresh node. A reinserted node whose y() text trims to empty is labelled and
	 * styled again, and the graph is marked dirty.
	 */
	private d.c.r getThreadNode(long threadId) {
		d.c.r threadNode = threadNodes.get(threadId);
		if (threadNode == null) {
			threadNode = graphModel.e();
			gt nodeAttrs = graphModel.l(threadNode);
			nodeAttrs.z().b("QuickSearch");
            setNodeLabel(nodeAttrs, MonitorLabels.describeThread(getFrontend(), threadId, false));
			styleNode(nodeAttrs);
			if (nodeAttrs.bH_() < 100) {
				nodeAttrs.f(100);
			}
			nodeAttrs.g(30);
			nodeAttrs.a(THREAD_NODE_COLOR);
			threadNodes.put(threadId, threadNode);
			dirty = true;
        } else if (!graphModel.i(threadNode)) {
            try {
                graphModel.d(threadNode);
            } catch (IllegalArgumentException e) {
                // the node cannot be reinserted, create a new one
                threadNodes.remove(threadId);
                return getThreadNode(threadId);
            }
            gt nodeAttrs = graphModel.l(threadNode);
            if (nodeAttrs.y().trim().equals("")) {
                setNodeLabel(nodeAttrs, MonitorLabels.describeThread(getFrontend(), threadId, false));
                styleNode(nodeAttrs);
                if (nodeAttrs.bH_() < 100) {
                    nodeAttrs.f(100);
                }
                nodeAttrs.g(30);
                dirty = true;
            }
        }
		return threadNode;
	}

    /**
     * Same cache-or-create pattern as getThreadNode, keyed by monitor id and labelled from the
     * event that first needs the node.
     */
    private d.c.r getMonitorNode(MonitorEntry event) {
		d.c.r monitorNodeId = monitorNodes.get(event.getMonitorId());
		if (monitorNodeId == null) {
			monitorNodeId = graphModel.e();
			gt nodeAttrs = graphModel.l(monitorNodeId);
			nodeAttrs.z().b("QuickSearch");
            nodeAttrs.a(Color.LIGHT_GRAY);
            setNodeLabel(nodeAttrs, MonitorLabels.describeMonitor(getFrontend(), event));
			nodeAttrs.g(45);
			styleNode(nodeAttrs);
			monitorNodes.put(event.getMonitorId(), monitorNodeId);
			dirty = true;
        } else if (!graphModel.i(monitorNodeId)) {
            try {
                graphModel.d(monitorNodeId);
            } catch (IllegalArgumentException e) {
                // the node cannot be reinserted, create a new one
                monitorNodes.remove(event.getMonitorId());
                return getMonitorNode(event);
            }
        }
		return monitorNodeId;
	}

	protected String formatThreadLabel(String name, long ts) {
		return "<b>" + name + "</b>";
	}

    @Override
    protected boolean isEditable() {
        return false;
    }

	private SessionView getFrontend() {
		return ((SessionFrame)getOwnerView().getFrame()).getMainPanel();
	}

    /**
     * Empties every cache so all nodes and edges are created anew, then refreshes with empty old
     * sets, which makes prepareGraph start over.
     */
    public void reset() {
        threadNodes.clear();
        monitorNodes.clear();
        owningNodes.clear();
        groupsByNode.clear();
		blockedNodes.clear();
		waitingNodes.clear();
		clearGraph();
        eventByMonitorNode.clear();
		initGraph();
        dirty = true;
        refreshGraphAsync(new HashSet<>(), new HashSet<>());
    }

    protected void afterRebuild() {
    }

	@Override
	protected void onNodeSelected(d.c.r node, GraphEdit selection, boolean clicked) {	
	}

	@Override
	protected GraphEdit createGraphEdit() {
		return null;
	}

	/**
	 * Writes three rows per entry: state, monitor id, class and duration; the waiting thread with
	 * its stack, plus an owner cell when the owner id is not 0; then a separator. Without an
	 * owner, the waiting cell spans both columns.
	 */
	@Override
	public void export(PrintWriter htmlWriter, File dir) {
		htmlWriter.print("<br /><br />");
		htmlWriter.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");
		for (MonitorEntry entry : events) {
			htmlWriter.print("<tr><td valign=\"top\" colspan=\"2\">");
			if (entry.isBlocked()) {
				htmlWriter.print("Blocked on");
			} else {
				htmlWriter.print("Waiting for");
			}
			htmlWriter.print(" monitor id <b>" + entry.getMonitorId() + "</b>" +
                    " (a " + MonitorLabels.monitorClassName(getFrontend(), entry) + ")");
			long duration = entry.getTime() - ((SessionFrame) getOwnerView().getSectionPanel().getFrame()).getController().getTotalCount();
			htmlWriter.print(" since " + DurationFormatter.formatDuration(duration, true, DurationFormatter.DurationUnit.MICROSECONDS));
			htmlWriter.println("</td></tr>");
			if (entry.getOwningThreadId() == 0) {
				htmlWriter.print("<tr><td valign=\"top\" colspan=\"2\">");
			} else {
				htmlWriter.print("<tr><td valign=\"top\">");
			}
			htmlWriter.print("Waiting thread: <b>" +
                    MonitorLabels.describeThread(getFrontend(), entry.getWaitingThreadId(), false) + "</b></br>");
            htmlWriter.print(StackTraceFormatter.formatTrace(getFrontend(), entry.getWaitingStack(eventConfig), "<br>", true));
			if (entry.getOwningThreadId() != 0) {
				htmlWriter.print("</td><td valign=\"top\">");
                htmlWriter.print("Owning thread: <b>" +
                        MonitorLabels.describeThread(getFrontend(), entry.getOwningThreadId(), false) + "</b></br>");
                htmlWriter.print(StackTraceFormatter.formatTrace(getFrontend(), entry.getOwningStack(eventConfig), "<br>", true));
			}
			htmlWriter.print("</td></tr>");
			htmlWriter.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");
			htmlWriter.println("</td></tr>");
		}
		htmlWriter.println("</table>");
	}

	public MonitorEntry getSelectedEvent() {
		return selectedEvent;
	}

	/**
	 * The heap walker action is enabled only when the selected node is a monitor node with an
	 * event and the controller is connected.
	 */
	@Override
	protected void onSelectionChanged(boolean clicked) {
		selectedEvent = eventByMonitorNode.get(getSelectedNode());
		getPanel().getShowInHeapWalkerAction().setEnabled(selectedEvent != null 
            && ((SessionFrame) getOwnerView().getFrame()).getController().isConnected());
	}

	@Override
	protected boolean isPopupShowing() {
		return popup != null && popup.isPopupVisible();
	}

	@Override
	protected void onNodeClicked(dr action, MouseEvent ev) {
		showGroupPopup(action.o(), ev.getX(), ev.getY());
	}

	/**
	 * Clicking the edge of the already selected group does nothing. For a new group, the popup is
	 * created once. A pinned visible popup is refreshed in place via onShow; otherwise it is shown
	 * at the click point offset by the view's screen position. A null group hides a visible popup
	 * unless it is pinned.
	 */
	public void showGroupPopup(d.c.f edge, int x, int y) {
		MonitorGroup group = groupsByNode.get(edge);
        boolean pinned = popup != null && popup.isPinned();
        boolean groupChanged = group != selectedGroup;
		selectedGroup = group;
        if (selectedGroup != null) {
            if (!groupChanged) {
                return;
            }
            if (popup == null) {
                popup = createPopup();
            }
			Point p = graphView.getLocationOnScreen();
            if (pinned && popup.isPopupVisible()) {
                popup.onShow();
            } else {
                popup.showPopup(p.x + x, p.y + y);
            }
        } else if (popup != null && popup.isPopupVisible() && !pinned) {
            popup.hidePopup();
        }
	}

    protected StackTracePanel createPopup() {
        return new StackTracePanel(this);
    }

    private static class MonitorKey {
		private long threadId;
		private long monitorId;

		public MonitorKey(long threadId, long monitorId) {
			this.threadId = threadId;
			this.monitorId = monitorId;
        }

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
            }
			if (o == null || getClass() != o.getClass()) {
				return false;
            }

			MonitorKey that = (MonitorKey) o;

			if (threadId != that.threadId) {
				return false;
            }
			if (monitorId != that.monitorId) {
				return false;
            }

			return true;
		}

		@Override
		public int hashCode() {
			// Folds each long into an int by xoring its halves, then combines them as 31 * first +
			// second; thread 5 and monitor 7 give 31 * 5 + 7 = 162.
			int result = (int) (threadId ^ (threadId >>> 32));
			result = 31 * result + (int) (monitorId ^ (monitorId >>> 32));
			return result;
		}
    }

    /**
     * Events sharing one edge, with the relation kind they were added under. As an inner class it
     * reads eventConfig, totalTime and the owner view of the enclosing view.
     */
    public class MonitorGroup {
        private String label;
        private MonitorState state;
        private List<MonitorEntry> eventList;

        protected MonitorGroup(MonitorState state, MonitorEntry event) {
            this.state = state;
            this.eventList = Collections.singletonList(event);
        }

        /**
         * Built on first call and cached. One event gives describeEvent(0). More give a count:
         * three WAITING events read "3 waiting events", and non-owner groups append a bold total
         * that sums durationAt(totalTime) over the events.
         */
        public String getLabel() {
            if (label == null) {
                if (eventList.size() == 1) {
                    label = describeEvent(0);
                } else {
                    switch (state) {
                        case OWNING:
                            label = " Owner for " + String.valueOf(eventList.size()) + " events";
                            break;
                        case WAITING:
                            label = String.valueOf(eventList.size()) + " waiting events";
                            break;
                        case BLOCKED:
                            label = String.valueOf(eventList.size()) + " blocking events";
                            break;
                    }
                    if (state != MonitorState.OWNING) {
                        long duration = 0;
                        for (MonitorEntry event : eventList) {
                            duration += event.durationAt(totalTime);
                        }
                        label += " (total time <b>" + DurationFormatter.formatDuration(duration, true, DurationFormatter.DurationUnit.MICROSECONDS) + "</b>)";
                    }
                }
            }
            return label;
        }


        /**
         * The list starts as Collections.singletonList, whose add throws
         * UnsupportedOperationException. The first append therefore copies it into an ArrayList
         * and retries; later appends go straight in.
         */
        public void addEvent(MonitorEntry event) {
            try {
                eventList.add(event);
            } catch (UnsupportedOperationException e) {
                // the initial list is immutable
                eventList = new ArrayList<>(eventList);
                eventList.add(event);
            }
        }

        public List<MonitorEntry> getEvents() {
            return eventList;
        }

        /**
         * Owner entries read "Got monitor" with no time. Blocked and waiting entries add "since"
         * and the entry time minus the controller's getTotalCount, bolded by formatThreadLabel.
         */
        public String describeEvent(int idx) {
            String info = null;
            long ts = eventList.get(idx).getTime();
            switch (state) {
                case OWNING:
                    info = "Got monitor";
                    break;
                case WAITING:
                    info = "Waiting for monitor";
                    break;
                case BLOCKED:
                    info = "Blocked on monitor";
                    break;
            }
            if (state != MonitorState.OWNING) {
                info += " since " + formatThreadLabel(DurationFormatter.formatDuration(ts -
                        ((SessionFrame)getOwnerView().getSectionPanel().getFrame()).getController().getTotalCount(), true,
                        DurationFormatter.DurationUnit.MICROSECONDS), ts);
            }
            return info;
        }

        /**
         * Owner groups show the owning stack, others the waiting stack; both need eventConfig to
         * be set.
         */
        public List<ObjectLocation> getStackTrace(int idx) {
            if (state == MonitorState.OWNING) {
                return eventList.get(idx).getOwningStack(eventConfig);
            } else {
                return eventList.get(idx).getWaitingStack(eventConfig);
            }
        }

        public int size2() {
            return eventList.size();
        }

        public MonitorState getState() {
            return state;
        }

    }

    public abstract void handleProfilingData(LockingData data);
}
