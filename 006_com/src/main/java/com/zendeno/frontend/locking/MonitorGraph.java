/*
 * Draws monitor contention as a graph. Each MonitorRecord in monitors gives a node for its monitor
 * id and a node for each thread id involved. A wait or block edge runs from the waiting thread to
 * the monitor, and an owner edge from the owning thread to it. rebuildGraph, under lock, strips
 * every node and edge from the graph but keeps them in the lookup maps, then reinserts or creates
 * what the current records need, so elements keep their identity between rebuilds. Records that
 * share an edge are collected into LockEventGroups, which drive the hover popup, while infoByNode
 * maps monitor nodes back to records for selection.
 */
package com.zendeno.frontend.locking;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.curve.segment.cq;
import graph.transform.bv;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.AnchorType;
import app.layout3.Hit;
import app.layout3.Node2;
import app.layout3.NodeRealizer;

import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.monitor.MonitorTexts;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.view.graph.GraphView;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MonitorGraph extends GraphView {
  protected Graph graph;
  /**
   * Maps a thread id to that thread's node. Entries survive rebuildGraph, so the same node object
   * is reused.
   */
  protected HashMap monitorNodes;
  /**
   * Maps a monitor id to the monitor's node and is reused across rebuilds in the same way as
   * monitorNodes.
   */
  protected HashMap monitorIdNodes;
  /**
   * Maps an edge to the LockEventGroup of records sharing that edge. It is cleared and refilled on
   * every rebuild.
   */
  private HashMap groupNodes;
  /**
   * ownerEdges, waitEdges and blockEdges map an EdgeKey of thread id and monitor id to its edge.
   * Waiting and blocked records use separate maps, so one key can have both a solid and a dashed
   * edge.
   */
  private HashMap ownerEdges;
  private HashMap waitEdges;
  private HashMap blockEdges;
  /**
   * Maps a monitor node to the MonitorRecord that last wrote it during a rebuild. Thread nodes are
   * never keys here.
   */
  private HashMap infoByNode;
  /**
   * Set whenever a node or edge is created, when a reinserted thread node is relabelled, and by
   * reset().
   */
  boolean dirty;
  /**
   * A fresh instance is built whenever layoutGraph runs while this is null or with an empty set of
   * unattached nodes. Otherwise the existing instance is kept.
   */
  private b.f.d.ao layout;
  private MonitorRecord selectedMonitor;
  private DetailProvider popup;
  private LockEventGroup hoveredGroup;
  protected static final Color grayColor;
  protected static final Color ownerColor;
  protected static final Color blockedColor;
  protected static final Color blockingColor;
  protected static final Color waitingColor;
  protected List monitors;
  /**
   * Object that rebuildGraph synchronizes on for the whole rebuild.
   */
  protected final Object lock;
  protected long lastUpdate;

  public abstract void updateMonitors(MonitorCollection collection);

  public MonitorGraph(LockingView controller) {
    super(controller, 0);
    this.graph = new Graph();
    this.monitorNodes = new HashMap();
    this.monitorIdNodes = new HashMap();
    this.groupNodes = new HashMap();
    this.ownerEdges = new HashMap();
    this.waitEdges = new HashMap();
    this.blockEdges = new HashMap();
    this.infoByNode = new HashMap();
    this.monitors = new ArrayList();
    this.lock = new Object();
  }

  public LockingView getHost() {
    return (LockingView)this.getController();
  }

  public LockEventGroup getHoveredGroup() {
    return this.hoveredGroup;
  }

  /**
   * Every edge is removed before any node, and each removed element is recorded in removed or
   * nodes for the redraw task. The lookup maps are not cleared, so the loop below finds the old
   * elements and reinserts them instead of creating new ones. Only groupNodes and infoByNode start
   * empty, because they are derived from the current records.
   */
  protected void rebuildGraph() {
    synchronized(this.lock) {
      HashSet removed = new HashSet();
      HashSet nodes = new HashSet();
      EdgeCursor edges = this.graph.edges();

      while(edges.hasCurrent()) {
        Edge edge = edges.edge();
        removed.add(edge);
        this.graph.removeEdge(edge);
        edges.advance();
      }

      NodeCursor nodeCursor = this.graph.nodes();

      while(nodeCursor.hasCurrent()) {
        Node3 node = nodeCursor.node();
        nodes.add(node);
        this.graph.removeNode(node);
        nodeCursor.advance();
      }

      this.groupNodes.clear();
      this.infoByNode.clear();

      for(MonitorRecord monitor : (List<MonitorRecord>) this.monitors) {
        // For each record: the waiting thread's node, the monitor's node, then an edge from thread
        // to monitor keyed by waiting thread id and monitor id.
        Long monitorWaitId = (long)monitor.getMonitorId();
        Node3 node = this.getMonitorObjectNode(monitor.getWaitingThreadId());
        Node3 monitorNode = this.getWaitingThreadNode(monitor);

        this.infoByNode.put(monitorNode, monitor);
        this.waitNode(new EdgeKey(monitor.getWaitingThreadId(), monitorWaitId), node, monitorNode, monitor);
        // An owning thread id of 0 means there is no owner, so no owner edge is drawn. Otherwise
        // the edge runs from the owner's node to the same monitor node.
        if (monitor.getOwningThreadId().longValue() != 0L) {
          node = this.getMonitorObjectNode(monitor.getOwningThreadId());
          this.ownerNode(new EdgeKey(monitor.getOwningThreadId(), monitorWaitId), node, monitorNode, monitor);
        }
      }

      // Hook for subclasses, called after all records are placed but before group events are
      // sorted and the redraw is queued.
      this.onGraphRebuilt();

      // Groups with one event need no sorting. Larger groups are ordered with
      // EventStartOrderComparator.
      for(LockEventGroup group : (Collection<LockEventGroup>) this.groupNodes.values()) {
        if (group.getEvents().size() > 1) {
          Collections.sort(group.getEvents(), new EventStartOrderComparator(this));
        }
      }

      this.scheduleRedraw(removed, nodes);
    }
  }

  private void scheduleRedraw(Set deletedEdges, Set deletedNodes) {
    FrontendUtil.invokeSafely(new HistoryUpdateTask(this, deletedNodes, deletedEdges));
  }

  protected boolean isDirty() {
    return this.dirty;
  }

  /**
   * When a previous layout exists and unattachedNodes is not empty, values for graph elements
   * outside the unattached sets are gathered and registered on graph as a data provider before the
   * layout runs. Otherwise a new layout object is built with fixed numeric settings. In both cases
   * every edge realizer is cleared and refreshed, the layout is applied to graph, and the graph is
   * moved to (50, 50).
   */
  void layoutGraph(Graph graph, Set unattachedNodes, Set unattachedEdges) {
    // Keep the previous positions of all surviving nodes and edges for an incremental layout
    if (this.layout != null && !unattachedNodes.isEmpty()) {
      cq e = this.layout.I();
      b.c.d nodes = bv.c(new HashMap());
      EdgeCursor edges = this.graph.edges();

      while(edges.hasCurrent()) {
        Edge edge = edges.edge();
        if (!unattachedEdges.contains(edge)) {
          nodes.a(edge, e.b(edge));
        }

        edges.advance();
      }

      NodeCursor nodeCursor = this.graph.nodes();

      while(nodeCursor.hasCurrent()) {
        Node3 node = nodeCursor.node();
        if (!unattachedNodes.contains(node)) {
          nodes.a(node, e.a(node));
        }

        nodeCursor.advance();
      }

      graph.addDataProvider(b.f.d.ao.k, nodes);
      this.layout.e((byte)0);
    } else {
      this.layout = new b.f.d.ao();
      this.layout.a((byte)1);
      this.layout.a(60.0D);
      this.layout.b(30.0D);
      this.layout.d(30.0D);
    }

    EdgeCursor edgeCursor = this.graph.edges();

    while(edgeCursor.hasCurrent()) {
      Edge edge = edgeCursor.edge();
      graph.getEdgeRealizer(edge).clear();
      graph.getEdgeRealizer(edge).refresh();
      edgeCursor.advance();
    }

    this.layout.b_(graph);
    graph.moveTo(50.0D, 50.0D);
  }

  /**
   * Looks up the edge for key in blockEdges or waitEdges, depending on the record. On first use it
   * creates the edge with a standard target arrow, dashed in blockingColor when blocked and solid
   * in waitingColor when waiting. An edge that is mapped but no longer in the graph is reinserted.
   * If reinsertion throws IllegalArgumentException, the entry is dropped and the call repeats,
   * which then creates a new edge because the key is gone. The record is added to the edge's group
   * exactly once.
   */
  private Edge waitNode(EdgeKey key, Node3 waitingNode, Node3 waitedNode, MonitorRecord monitor) {
    HashMap map = monitor.isBlocked()?this.blockEdges:this.waitEdges;
    Edge edge = (Edge)map.get(key);
    if (edge == null) {
      edge = this.graph.createEdge(waitingNode, waitedNode);
      map.put(key, edge);
      EdgeRealizer rel = this.graph.getEdgeRealizer(edge);
      if (monitor.isBlocked()) {
        rel.setTargetArrow(Node2.STANDARD);
        rel.setLineType(AnchorType.DASHED_1);
        rel.setLineColor(blockingColor);
      } else {
        rel.setTargetArrow(Node2.STANDARD);
        rel.setLineType(AnchorType.SOLID_1);
        rel.setLineColor(waitingColor);
      }

      this.dirty = true;
    } else if (!this.graph.contains(edge)) {
      try {
        this.graph.reInsertEdge(edge);
      } catch (IllegalArgumentException e) {
        map.remove(key);
        return this.waitNode(key, waitingNode, waitedNode, monitor);
      }
    }

    this.addGroupEntry(monitor, monitor.isBlocked()?MonitorState.BLOCKED:MonitorState.WAITING, edge);
    return edge;
  }

  /**
   * The first record for an edge creates the group with the given state. Later records for the
   * same edge are appended, so a group collects every current record that maps to its edge.
   */
  private void addGroupEntry(MonitorRecord monitor, MonitorState state, Edge edge) {
    LockEventGroup group = (LockEventGroup)this.groupNodes.get(edge);
    if (group == null) {
      group = new LockEventGroup(this, state, monitor);
      this.groupNodes.put(edge, group);
    } else {
      group.addEvent(monitor);
    }

  }

  /**
   * Wraps the label in HTML bold tags; for example, "Queue" becomes "<b>Queue</b>".
   */
  protected String formatNodeLabel(String label, long count) {
    label = "<b>" + label + "</b>";
    return label;
  }

  /**
   * Follows the same reuse, reinsert and retry pattern as waitNode, using ownerEdges. Owner edges
   * keep the default line style with a standard target arrow, and their groups have the state
   * OWNING.
   */
  private Edge ownerNode(EdgeKey key, Node3 ownerNode, Node3 ownedNode, MonitorRecord monitorEntry) {
    Edge edge = (Edge)this.ownerEdges.get(key);
    if (edge == null) {
      edge = this.graph.createEdge(ownerNode, ownedNode);
      this.ownerEdges.put(key, edge);
      this.graph.getEdgeRealizer(edge).setTargetArrow(Node2.STANDARD);
      this.dirty = true;
    } else if (!this.graph.contains(edge)) {
      try {
        this.graph.reInsertEdge(edge);
      } catch (IllegalArgumentException e) {
        this.ownerEdges.remove(key);
        return this.ownerNode(key, ownerNode, ownedNode, monitorEntry);
      }
    }

    this.addGroupEntry(monitorEntry, MonitorState.OWNING, edge);
    return edge;
  }

  /**
   * Returns the node for a thread id from monitorNodes. A new node is labelled with describeThread
   * and gets a width of at least 100. Its height is fixed at 30 after adjustNodeHeight, and it is
   * filled with ownerColor. A reinserted node is relabelled and marks the graph dirty only when
   * its text is blank; its fill color is left as it is.
   */
  private Node3 getMonitorObjectNode(Long threadId) {
    Node3 ownerNode = (Node3)this.monitorNodes.get(threadId);
    NodeRealizer rel;
    if (ownerNode == null) {
      ownerNode = this.graph.createNode();
      rel = this.graph.getNodeRealizer(ownerNode);
      rel.setText(MonitorTexts.describeThread(this.getProfile(), threadId, false));
      this.adjustNodeHeight(rel);
      if (rel.getWidth() < 100.0D) {
        rel.setWidth(100.0D);
      }

      rel.setHeight(30.0D);
      rel.setFillColor(ownerColor);
      this.monitorNodes.put(threadId, ownerNode);
      this.dirty = true;
    } else if (!this.graph.contains(ownerNode)) {
      try {
        this.graph.reInsertNode(ownerNode);
      } catch (IllegalArgumentException e) {
        this.monitorNodes.remove(threadId);
        return this.getMonitorObjectNode(threadId);
      }

      rel = this.graph.getNodeRealizer(ownerNode);
      if (rel.getText().trim().equals("")) {
        rel.setText(MonitorTexts.describeThread(this.getProfile(), threadId, false));
        this.adjustNodeHeight(rel);
        if (rel.getWidth() < 100.0D) {
          rel.setWidth(100.0D);
        }

        rel.setHeight(30.0D);
        this.dirty = true;
      }
    }

    return ownerNode;
  }

  /**
   * Returns the node for the record's monitor id from monitorIdNodes. A new node is light gray and
   * carries describeMonitor's two-line text. Its height is set to 45 before adjustNodeHeight runs,
   * so that call has the last word on height, unlike thread nodes. The reinsert and retry logic
   * matches the thread-node lookup.
   */
  private Node3 getWaitingThreadNode(MonitorRecord monitor) {
    Node3 node = (Node3)this.monitorIdNodes.get((long)monitor.getMonitorId());
    NodeRealizer rel;
    if (node == null) {
      node = this.graph.createNode();
      rel = this.graph.getNodeRealizer(node);
      rel.setFillColor(Color.LIGHT_GRAY);
      rel.setText(MonitorTexts.describeMonitor(this.getProfile(), monitor));
      rel.setHeight(45.0D);
      this.adjustNodeHeight(rel);
      this.monitorIdNodes.put(Long.valueOf((long)monitor.getMonitorId()), node);
      this.dirty = true;
    } else if (!this.graph.contains(node)) {
      try {
        this.graph.reInsertNode(node);
      } catch (IllegalArgumentException e) {
        this.monitorIdNodes.remove(Long.valueOf(monitor.getMonitorId()));
        return this.getWaitingThreadNode(monitor);
      }
    }

    return node;
  }

  /**
   * Empty override, so the inherited body of this method does not run for this view.
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
  }

  /**
   * Session view of the owning frame, passed to MonitorTexts and StackTraceFormatter to look up
   * classes, threads and frames.
   */
  private SnapshotView getProfile() {
    return ((FrontendFrame)this.getController().getSession()).getSessionView();
  }

  /**
   * Unlike rebuildGraph, drops every cached node and edge and empties graph, so the next rebuild
   * creates fresh elements. The selection is cleared, and a redraw is queued with empty removed
   * sets.
   */
  public void reset() {
    this.monitorNodes.clear();
    this.monitorIdNodes.clear();
    this.groupNodes.clear();
    this.ownerEdges.clear();
    this.waitEdges.clear();
    this.blockEdges.clear();
    this.graph.clear();
    this.infoByNode.clear();
    this.clearSelection();
    this.dirty = true;
    this.scheduleRedraw(new HashSet(), new HashSet());
  }

  /**
   * Empty by default; called from rebuildGraph while lock is held.
   */
  protected void onGraphRebuilt() {
  }

  @Override
  protected void layoutNodes(Node3 selectedNode) {
  }

  /**
   * Appends an HTML table after a rule. Each record gets a header row (blocked or waiting, monitor
   * id, owner class, time since session start), a row with the waiting thread's name and stack,
   * and a rule row. With an owning thread, the middle row splits into a waiting cell and an owning
   * cell. An owning id of 0 makes the waiting cell span both columns.
   */
  @Override
  public void writeExtra(PrintWriter out, File imagePath) {
    out.print("<br /><br />");
    out.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"4\">");

    for(MonitorRecord e : (List<MonitorRecord>) this.monitors) {
      out.print("<tr><td valign=\"top\" colspan=\"2\">");
      if (e.isBlocked()) {
        out.print("Blocked on");
      } else {
        out.print("Waiting for");
      }

      out.print(" monitor id <b>" + e.getMonitorId() + "</b> (a " + MonitorTexts.describeOwnerClass(this.getProfile(), e) + ")");
      out.print(" since " + DurationFormatter.formatDuration(e.getTime() - ((FrontendFrame)this.getController().getSession()).getSessionControl().getStartTime(), true, TimePrecision.MICROSECONDS));
      out.println("</td></tr>");
      if (e.getOwningThreadId().longValue() == 0L) {
        out.print("<tr><td valign=\"top\" colspan=\"2\">");
      } else {
        out.print("<tr><td valign=\"top\">");
      }

      out.print("Waiting thread: <b>" + MonitorTexts.describeThread(this.getProfile(), e.getWaitingThreadId(), false) + "</b></br>");
      out.print(StackTraceFormatter.formatFrameIds(this.getProfile(), e.getWaitStackIds(), "<br>", true));
      if (e.getOwningThreadId().longValue() != 0L) {
        out.print("</td><td valign=\"top\">");
        out.print("Owning thread: <b>" + MonitorTexts.describeThread(this.getProfile(), e.getOwningThreadId(), false) + "</b></br>");
        out.print(StackTraceFormatter.formatFrameIds(this.getProfile(), e.getOwnerStackIds(), "<br>", true));
      }

      out.print("</td></tr>");
      out.print("<tr><td valign=\"top\" colspan=\"2\"><hr size=\"1\">");
      out.println("</td></tr>");
    }

    out.println("</table>");
  }

  public MonitorRecord getSelectedMonitor() {
    return this.selectedMonitor;
  }

  /**
   * Only monitor nodes are keys in infoByNode, so selecting a thread node or nothing sets
   * selectedMonitor to null and disables export. Export also needs the session to have data.
   */
  @Override
  protected void onSelectionStateChanged(boolean isSelected) {
    this.selectedMonitor = (MonitorRecord)this.infoByNode.get(this.getSelectedNode());
    this.getExportAction().setEnabled(this.selectedMonitor != null && ((FrontendFrame)this.getController().getSession()).getSessionControl().hasData());
  }

  /**
   * Tooltips are on only while the detail popup exists and is visible.
   */
  @Override
  protected boolean supportsTooltips() {
    return this.popup != null && this.popup.isPopupVisible();
  }

  /**
   * A hit on an edge that has a group sets hoveredGroup, and moving within the same group returns
   * early. For a new group the popup is created on first use. It is then refreshed in place if its
   * button was selected and it is visible; otherwise it is shown at the mouse position, converted
   * to screen coordinates by adding the canvas's screen location. Leaving every group hides a
   * visible popup unless its button was selected.
   */
  @Override
  protected void onNodeMouseEvent(Hit hit, MouseEvent event) {
    LockEventGroup group = (LockEventGroup)this.groupNodes.get(hit.getEdge());
    boolean wasShowing = this.popup != null && this.popup.isButtonSelected();
    boolean hasChanged = group != this.hoveredGroup;
    this.hoveredGroup = group;
    if (this.hoveredGroup != null) {
      if (!hasChanged) {
        return;
      }

      if (this.popup == null) {
        this.popup = this.createPopup();
      }

      Point pnt = this.canvas.getLocationOnScreen();
      if (wasShowing && this.popup.isPopupVisible()) {
        this.popup.updateTraces();
      } else {
        this.popup.showPopup(pnt.x + event.getX(), pnt.y + event.getY());
      }
    } else if (this.popup != null && this.popup.isPopupVisible() && !wasShowing) {
      this.popup.hidePopup();
    }

  }

  protected DetailProvider createPopup() {
    return new DetailProvider(this);
  }

  static {
    // Fixed RGB colors: ownerColor fills thread nodes, while blockingColor and waitingColor draw
    // blocked and waiting edges.
    grayColor = Color.LIGHT_GRAY;
    ownerColor = new Color(195, 212, 240);
    blockedColor = new Color(223, 166, 148);
    blockingColor = new Color(190, 0, 0);
    waitingColor = new Color(212, 163, 0);
  }
}
