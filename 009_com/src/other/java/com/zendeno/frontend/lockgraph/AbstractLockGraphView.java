/*
 * Builds a graph of thread and monitor nodes joined by waiting, blocked and owning edges. Nodes
 * are cached by thread id and monitor id, and edges by (thread id, monitor id) in one map per
 * relation, across rebuilds, so elements that survive between dumps keep their identity and only
 * new ones request a layout through needsRefresh. rebuildGraph records the current elements,
 * re-adds them from the monitor list, groups the monitors behind each edge for the hover popup,
 * then hands layout and view refresh to the event thread. Graph state is shared under lock, and
 * resetState empties every cache.
 */
package com.zendeno.frontend.lockgraph;

import a.c.f;
import a.c.g;
import a.c.r;
import a.c.s;
import a.i.af;
import a.j.bf;
import a.j.bo;
import a.j.dr;
import a.j.ej;
import a.j.gt;

import com.welneria.framework.gui.EdtRunner;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.events.data.MonitorEvent;
import com.zendeno.core.heap.DumpInfo;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.util.collections.primitive.Cache;
import com.zendeno.core.util.collections.primitive.IntKeyedMap;
import com.zendeno.core.util.collections.primitive.IntMap;
import com.zendeno.core.util.collections.primitive.LongTreeMap;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ui.base.TimeFormat;
import com.zendeno.frontend.ui.base.graph.AbstractGraphView;
import com.zendeno.frontend.ui.graph.text.GraphUndoableEdit;
import com.zendeno.frontend.toplevel.common.StackListHelper;
import com.zendeno.frontend.monitors.MonitorTexts;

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

public abstract class AbstractLockGraphView extends AbstractGraphView<MainFrame, GraphUndoableEdit> {
  /**
   * Maps a thread id to its node; the entry survives rebuilds and is reused whenever the same
   * thread appears again.
   */
  protected Cache<r> threadNodeCache = new LongTreeMap<>();
  /**
   * Maps a monitor id to its node; all monitors with the same id share one node.
   */
  protected IntMap<r> monitorNodeCache = new IntKeyedMap<>();
  /**
   * Despite its name, this is keyed by edge: each edge maps to the EdgeGroup of every monitor that
   * produced it in the latest rebuild.
   */
  private HashMap<f, EdgeGroup> nodeInfos = new HashMap<>();
  /**
   * Each relation has its own cache, all keyed by (thread id, monitor id), so the same key can map
   * to a distinct edge in each of the three maps.
   */
  private HashMap<MonitorKey, f> owningEdges = new HashMap<>();
  private HashMap<MonitorKey, f> waitingEdges = new HashMap<>();
  private HashMap<MonitorKey, f> blockedEdges = new HashMap<>();
  /**
   * Maps a monitor node to its monitor and is refilled on each rebuild; when several monitors
   * share an id, the last one in the list wins. selectionChanged reads it.
   */
  private HashMap<r, ProfileEvent> nodeMonitors = new HashMap<>();
  /**
   * Set whenever a cache miss creates a node or edge, or a subclass sees changed data;
   * scheduleLayout clears it only after a layout pass, so one pass covers every change since the
   * previous one.
   */
  protected volatile boolean needsRefresh;
  /**
   * Null until the first layoutGraph, then reused so later layouts can place only new elements.
   */
  private a.f.e.r layout;
  private ProfileEvent selectedMonitor;
  private EdgeDetailPanel popup;
  private EdgeGroup selectedNode;
  private DumpInfo monitorInfo;
  protected static final Color monitorNodeColor = DEFAULT_NODE_COLOR;
  protected static final Color threadNodeColor = new LightOrDarkColor(new Color(195, 212, 240), new Color(43, 61, 89));
  protected static final Color highlightColor = new LightOrDarkColor(new Color(223, 166, 148), new Color(121, 59, 55));
  protected static final Color blockedColor = new LightOrDarkColor(new Color(190, 0, 0), new Color(129, 54, 50));
  protected static final Color waitingColor = new LightOrDarkColor(new Color(212, 163, 0), new Color(102, 78, 0));
  /**
   * Subclasses replace this list under lock; it is the source for both rebuildGraph and writeHtml.
   */
  protected List<ProfileEvent> monitors = new ArrayList<>();
  /**
   * Guards the monitor list, the caches and the graph across rebuilds and the deferred layout
   * task.
   */
  protected final Object lock = new Object();
  protected long lastRefreshTime;

  public abstract void handleUpdate(MonitorEvent event);

  public AbstractLockGraphView(AbstractLockGraphPanel<?> panel) {
    super(panel, 0);
  }

  public HashMap<f, EdgeGroup> getNodeInfos() {
    return this.nodeInfos;
  }

  public Cache<r> getThreadNodeCache() {
    return this.threadNodeCache;
  }

  public IntMap<r> getMonitorNodeCache() {
    return this.monitorNodeCache;
  }

  @Override
  protected void initGraphView() {
  }

  public AbstractLockGraphPanel getGraphPanel() {
    return (AbstractLockGraphPanel) this.getPanel();
  }

  public EdgeGroup getSelectedNode() {
    return this.selectedNode;
  }

  public void setMonitorInfo(DumpInfo dumpInfo) {
    this.monitorInfo = dumpInfo;
  }

  @Override
  protected bo createGraphModel() {
    return new bo();
  }

  protected void rebuildGraph() {
    this.beginUpdate();
    synchronized (this.lock) {
      // The elements present before this rebuild are remembered so layoutGraph can tell which ones
      // are new.
      Set<f> previousEdges = new HashSet<>();
      Set<r> previousNodes = new HashSet<>();
      g edgeCursor = this.graph.s();

      while (edgeCursor.d()) {
        f edge = edgeCursor.h();
        previousEdges.add(edge);
        this.graph.c(edge);
        edgeCursor.b();
      }

      s nodeCursor = this.graph.r();

      while (nodeCursor.d()) {
        r node = nodeCursor.k();
        previousNodes.add(node);
        this.hideNode(node);
        nodeCursor.b();
      }

      // Groups and the node-to-monitor map are rebuilt from scratch each time, while the node and
      // edge caches persist.
      this.nodeInfos.clear();
      this.nodeMonitors.clear();

      for (ProfileEvent monitor : this.monitors) {
        int monitorId = monitor.getMonitorId();
        // Example: thread 7 blocked on monitor 3, which thread 9 owns, yields thread nodes 7 and
        // 9, monitor node 3, a blocked edge keyed (7,3) and an owning edge keyed (9,3).
        r threadNode = this.getThreadNode(monitor.getThreadId(), monitor);
        r monitorNode = this.getMonitorNode(monitor);
        this.nodeMonitors.put(monitorNode, monitor);
        this.getOrCreateWaitEdge(new MonitorKey(monitor.getThreadId(), monitorId), threadNode, monitorNode, monitor);
        // An owner id of 0 means there is no owning thread, so no owner node or owning edge is
        // added.
        if (monitor.getOwnerThreadId() != 0L) {
          r owningThreadNode = this.getThreadNode(monitor.getOwnerThreadId(), monitor);
          this.getOrCreateOwningEdge(new MonitorKey(monitor.getOwnerThreadId(), monitorId), owningThreadNode, monitorNode, monitor);
        }
      }

      // Runs with every edge in place and before layout, so subclass styling applies to this
      // build.
      this.onGraphBuilt();

      for (EdgeGroup group : this.nodeInfos.values()) {
        // Sorting with ProfileEvent.ORDER makes the popup's list independent of the dump's order;
        // groups with one monitor need no sorting.
        if (group.getMonitors().size() > 1) {
          group.getMonitors().sort(ProfileEvent.ORDER);
        }
      }

      this.scheduleLayout(previousEdges, previousNodes);
    }
  }

  private void scheduleLayout(Set<f> previousEdges, Set<r> previousNodes) {
    // Deferred to the event thread and run under the same lock, so it sees a complete graph even
    // when it is queued behind another update.
    EdtRunner.runOnEdt(() -> {
      synchronized (this.lock) {
        // Layout runs only when something changed, while the view refresh below runs every time.
        if (this.isNeedsRefresh()) {
          this.layoutGraph(this.graph, previousNodes, previousEdges);
          this.needsRefresh = false;
        }

        this.graphView.a(this.graph);
        this.graphView.G();
        this.graphView.a(20, 30);
        this.graphView.F();
      }
    });
  }

  protected boolean isNeedsRefresh() {
    return this.needsRefresh;
  }

  private void layoutGraph(bo targetGraph, Set<r> previousNodes, Set<f> previousEdges) {
    // A fresh layout is made on the first run and whenever previousNodes is empty, as after
    // resetState, which passes empty sets.
    if (this.layout == null || previousNodes.isEmpty()) {
      this.layout = new a.f.e.r();
      this.layout.a((byte) 1);
      this.layout.b(60.0D);
      this.layout.c(30.0D);
      this.layout.e(30.0D);
    } else {
      // elements that were not in the graph before are placed incrementally
      a.f.e.a.an hintFactory = this.layout.O();
      a.c.d hintMap = af.c(new HashMap());
      g edgeCursor = this.graph.s();

      while (edgeCursor.d()) {
        f edge = edgeCursor.h();
        if (!previousEdges.contains(edge)) {
          hintMap.a(edge, hintFactory.b(edge));
        }

        edgeCursor.b();
      }

      s nodeCursor = this.graph.r();

      while (nodeCursor.d()) {
        r node = nodeCursor.k();
        if (!previousNodes.contains(node)) {
          hintMap.a(node, hintFactory.a(node));
        }

        nodeCursor.b();
      }

      // The hints for new elements are attached to the target graph under the layout's key before
      // the layout runs.
      targetGraph.a(a.f.e.r.m, hintMap);
      this.layout.e((byte) 0);
    }

    g edgeCursor = this.graph.s();

    while (edgeCursor.d()) {
      f edge = edgeCursor.h();
      targetGraph.k(edge).e();
      targetGraph.k(edge).b();
      edgeCursor.b();
    }

    this.layout.b_(targetGraph);
    targetGraph.b(50.0D, 50.0D);
  }

  private f getOrCreateWaitEdge(MonitorKey key, r threadNode, r monitorNode, ProfileEvent monitor) {
    // The map is chosen by the monitor's current state, so a thread that switches between blocked
    // and waiting on one monitor gets a separate edge with the matching color.
    HashMap<MonitorKey, f> edges = monitor.isBlocked() ? this.blockedEdges : this.waitingEdges;
    f edge = edges.get(key);
    if (edge == null) {
      edge = this.graph.a(threadNode, monitorNode);
      edges.put(key, edge);
      bf realizer = this.graph.k(edge);
      if (monitor.isBlocked()) {
        realizer.b(a.j.k.b);
        realizer.a(ej.h);
        realizer.a(blockedColor);
      } else {
        realizer.b(a.j.k.b);
        realizer.a(ej.a_5);
        realizer.a(waitingColor);
      }

      this.needsRefresh = true;
    } else if (!this.graph.j(edge)) {
      try {
        this.graph.d(edge);
      } catch (IllegalArgumentException e) {
        // the cached edge can no longer be reinserted, so it is created anew
        edges.remove(key);
        return this.getOrCreateWaitEdge(key, threadNode, monitorNode, monitor);
      }
    }

    // Every monitor is recorded in its edge's group, whether the edge is new or cached.
    this.updateNode(monitor, LockState.ofMonitor(monitor), edge);
    return edge;
  }

  private void updateNode(ProfileEvent monitor, LockState status, f edge) {
    EdgeGroup group = this.nodeInfos.get(edge);
    // The first monitor on an edge in a rebuild creates the group; later monitors with the same
    // key are appended to it.
    if (group == null) {
      EdgeGroup newGroup = this.createNode(monitor, status);
      this.nodeInfos.put(edge, newGroup);
    } else {
      group.addEdge(monitor);
    }
  }

  protected EdgeGroup createNode(ProfileEvent monitor, LockState status) {
    return new EdgeGroup(monitor, status, this.getContext());
  }

  protected MainFrame getContext() {
    return (MainFrame) this.getPanel().getFrame();
  }

  /**
   * Uses the same caching and recovery as getOrCreateWaitEdge, but owning edges get no color and
   * are always grouped as LockState.OWNING.
   */
  private f getOrCreateOwningEdge(MonitorKey key, r threadNode, r monitorNode, ProfileEvent monitor) {
    f edge = this.owningEdges.get(key);
    if (edge == null) {
      edge = this.graph.a(threadNode, monitorNode);
      this.owningEdges.put(key, edge);
      this.graph.k(edge).b(a.j.k.b);
      this.needsRefresh = true;
    } else if (!this.graph.j(edge)) {
      try {
        this.graph.d(edge);
      } catch (IllegalArgumentException e) {
        this.owningEdges.remove(key);
        return this.getOrCreateOwningEdge(key, threadNode, monitorNode, monitor);
      }
    }

    this.updateNode(monitor, LockState.OWNING, edge);
    return edge;
  }

  private r getThreadNode(long threadId, ProfileEvent monitor) {
    // A new node's label is built from the monitor that first needs this thread, so it can
    // describe a different monitor from those seen later.
    r node = this.threadNodeCache.get(threadId);
    if (node == null) {
      node = this.graph.e();
      gt realizer = this.graph.l(node);
      realizer.z().b("QuickSearch");
      this.setLabelText(realizer, MonitorTexts.describeThreadWithMonitor(this.getViewSettings(), threadId, false, monitor));
      this.fitNodeToLabel(realizer);
      if (realizer.ao_() < 100.0D) {
        realizer.f(100.0D);
      }

      realizer.g(30.0D);
      realizer.a(threadNodeColor);
      this.threadNodeCache.put(threadId, node);
      this.needsRefresh = true;
    } else if (!this.graph.i(node)) {
      try {
        this.graph.d(node);
      } catch (IllegalArgumentException e) {
        this.threadNodeCache.remove(threadId);
        return this.getThreadNode(threadId, monitor);
      }

      gt realizer = this.graph.l(node);
      // A cached node put back with a blank label is relabeled and resized, which also requests a
      // layout.
      if (realizer.y().trim().isEmpty()) {
        this.setLabelText(realizer, MonitorTexts.describeThreadWithMonitor(this.getViewSettings(), threadId, false, monitor));
        this.fitNodeToLabel(realizer);
        if (realizer.ao_() < 100.0D) {
          realizer.f(100.0D);
        }

        realizer.g(30.0D);
        this.needsRefresh = true;
      }
    }

    return node;
  }

  private r getMonitorNode(ProfileEvent monitor) {
    // Keyed by monitor id only, so the label comes from the first monitor with that id.
    r node = this.monitorNodeCache.get(monitor.getMonitorId());
    if (node == null) {
      node = this.graph.e();
      gt realizer = this.graph.l(node);
      realizer.z().b("QuickSearch");
      realizer.a(monitorNodeColor);
      this.setLabelText(realizer, MonitorTexts.describeMonitor(this.getViewSettings(), monitor));
      realizer.g(45.0D);
      this.fitNodeToLabel(realizer);
      this.monitorNodeCache.put(monitor.getMonitorId(), node);
      this.needsRefresh = true;
    } else if (!this.graph.i(node)) {
      try {
        this.graph.d(node);
      } catch (IllegalArgumentException e) {
        this.monitorNodeCache.remove(monitor.getMonitorId());
        return this.getMonitorNode(monitor);
      }
    }

    return node;
  }

  @Override
  protected boolean isEditable() {
    return false;
  }

  private SessionPanel getViewSettings() {
    return this.getContext().getSessionPanel();
  }

  public void resetState() {
    this.threadNodeCache.clear();
    this.monitorNodeCache.clear();
    this.owningEdges.clear();
    this.nodeInfos.clear();
    this.waitingEdges.clear();
    this.blockedEdges.clear();
    this.clearSelection();
    this.nodeMonitors.clear();
    this.clearGraph();
    // Forcing the flag and passing empty sets makes the queued layout build a new layout instance;
    // the monitor list itself is left as it is.
    this.needsRefresh = true;
    this.scheduleLayout(new HashSet(), new HashSet());
  }

  protected void onGraphBuilt() {
  }

  @Override
  protected void applyEdit(r node, GraphUndoableEdit edit, boolean flag) {
  }

  @Override
  protected GraphUndoableEdit createEdit() {
    return null;
  }

  @Override
  public void writeHtml(PrintWriter writer, File file) {
    // Written after any earlier content: a rule, then one table block per monitor.
    writer.print("<br /><br />");
    writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");

    for (ProfileEvent monitor : this.monitors) {
      writer.print("<tr><td valign=\"top\" colspan=\"2\">");
      if (monitor.isBlocked()) {
        writer.print("Blocked on");
      } else {
        writer.print("Waiting for");
      }

      writer.print(" monitor id <b>" + monitor.getMonitorId() + "</b> (a " + MonitorTexts.describeMonitorClass(this.getViewSettings(), monitor) + ")");
      // Elapsed time is the wait start minus the session start, formatted in microseconds; for
      // example, 5,000,000 minus 2,000,000 passes 3,000,000 to the formatter.
      writer.print(" since " + TimeFormat.format(monitor.getWaitStartTime() - ((MainFrame) this.getPanel().getContainer().getFrame()).getSessionInfo().getStartTime(), true, TimeFormat.Unit.MICROSECONDS));
      writer.println("</td></tr>");
      // With no owner, the waiting cell spans both columns; otherwise the waiting and owning
      // threads sit side by side, each with its stack resolved through monitorInfo.
      if (monitor.getOwnerThreadId() == 0L) {
        writer.print("<tr><td valign=\"top\" colspan=\"2\">");
      } else {
        writer.print("<tr><td valign=\"top\">");
      }

      writer.print("Waiting thread: <b>" + MonitorTexts.describeThreadWithMonitor(this.getViewSettings(), monitor.getThreadId(), false, monitor) + "</b></br>");
      writer.print(StackListHelper.formatStack(this.getViewSettings(), monitor.getWaitingStack(this.monitorInfo), "<br>", true));
      if (monitor.getOwnerThreadId() != 0L) {
        writer.print("</td><td valign=\"top\">");
        writer.print("Owning thread: <b>" + MonitorTexts.describeThread(this.getViewSettings(), monitor.getOwnerThreadId(), false) + "</b></br>");
        writer.print(StackListHelper.formatStack(this.getViewSettings(), monitor.getOwnerStack(this.monitorInfo), "<br>", true));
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
  protected void selectionChanged(boolean changed) {
    // Thread nodes and an empty selection have no entry, which leaves selectedMonitor null and the
    // action disabled; it is enabled only for a monitor node while the session is connected.
    this.selectedMonitor = this.nodeMonitors.get(this.getSelectedGraphNode());
    this.getGraphPanel().getToolbar().setEnabled(this.selectedMonitor != null && this.getContext().getEventManager().isConnected());
  }

  @Override
  protected boolean isPopupShowing() {
    return this.popup != null && this.popup.isPopupVisible();
  }

  @Override
  protected void edgeHovered(dr hitInfo, MouseEvent event) {
    this.showNodePopup(hitInfo.o(), event.getX(), event.getY());
  }

  public void showNodePopup(f edge, int x, int y) {
    EdgeGroup group = this.nodeInfos.get(edge);
    // The pinned state is read before the selection changes.
    boolean pinned = this.popup != null && this.popup.isPinned();
    boolean changed = group != this.selectedNode;
    this.selectedNode = group;
    if (this.selectedNode != null) {
      // Hovering the same group again returns early, so repeated mouse moves over one edge neither
      // refresh nor move the popup.
      if (!changed) {
        return;
      }

      if (this.popup == null) {
        this.popup = this.createPopup();
      }

      Point locationOnScreen = this.graphView.getLocationOnScreen();
      // A pinned popup that is visible is refreshed in place; otherwise the popup opens at the
      // hover point offset by the graph view's screen position.
      if (pinned && this.popup.isPopupVisible()) {
        this.popup.refresh();
      } else {
        this.popup.showPopup(locationOnScreen.x + x, locationOnScreen.y + y);
      }
    } else {
      // A null group, from an edge not in nodeInfos, hides the popup unless it is pinned.
      this.hideNodePopup();
    }

  }

  public void hideNodePopup() {
    if (this.popup != null && this.popup.isPopupVisible() && !this.popup.isPinned()) {
      this.popup.hidePopup();
    }

  }

  protected EdgeDetailPanel createPopup() {
    return new EdgeDetailPanel(this);
  }

  /**
   * Shared by all three edge maps; equality and hashing cover only the thread id and the monitor
   * id.
   */
  private static class MonitorKey {
    private long threadId;
    private int monitorId;

    public MonitorKey(long threadId, int monitorId) {
      this.threadId = threadId;
      this.monitorId = monitorId;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      } else if (other != null && this.getClass() == other.getClass()) {
        MonitorKey key = (MonitorKey) other;
        if (this.threadId != key.threadId) {
          return false;
        } else {
          return this.monitorId == key.monitorId;
        }
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      int result = (new Long(this.threadId)).hashCode();
      return 31 * result + this.monitorId;
    }
  }
}
