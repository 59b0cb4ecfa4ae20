/*
 * Gives layout data for the nodes and edges that existed at construction from the delegate, and
 * falls back to the graph's current data for later elements or when the delegate throws a
 * NullPointerException. computeBounds widens the delegate's bounds by the realizers of elements
 * not known at construction. The weak maps act as key sets with null values, so only containsKey
 * is ever asked.
 */
package app.layout3;

import app.layout.BendList;
import app.layout.DataAccess;
import app.layout.LabelLayoutInfo;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;
import app.linked.EdgeCursor;
import app.linked.NodeCursor;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

final class CachingLayoutData implements DataAccess {

  private final Map nodeMap;
  private final Map edgeMap;
  private final Graph graph;
  private final DataAccess delegate;

  CachingLayoutData(Graph graph, DataAccess delegate) {
    this.graph = graph;
    this.delegate = delegate;

    // remember the nodes present when the layout was computed
    nodeMap = new WeakHashMap();
    for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
      nodeMap.put(nc.current(), null);
    }

    // remember the edges present when the layout was computed
    edgeMap = new WeakHashMap();
    for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
      edgeMap.put(ec.current(), null);
    }
  }

  public NodeBounds getNodeLayout(Object v) {
    // A NullPointerException from the delegate falls through to the graph's own data, as it does
    // in the three getters below.
    if (nodeMap.containsKey(v)) {
      try {
        return delegate.getNodeLayout(v);
      } catch (NullPointerException exception) {
      }
    }
    return graph.getNodeLayout(v);
  }

  public BendList getEdgeLayout(Object e) {
    if (edgeMap.containsKey(e)) {
      try {
        return delegate.getEdgeLayout(e);
      } catch (NullPointerException exception) {
      }
    }
    return graph.getEdgeLayout(e);
  }

  public NodeLabel2[] getNodeLabels(Object v) {
    if (nodeMap.containsKey(v)) {
      try {
        return delegate.getNodeLabels(v);
      } catch (NullPointerException exception) {
      }
    }
    return graph.getNodeLabels(v);
  }

  public LabelLayoutInfo[] getEdgeLabels(Object e) {
    if (edgeMap.containsKey(e)) {
      try {
        return delegate.getEdgeLabels(e);
      } catch (NullPointerException exception) {
      }
    }
    return graph.getEdgeLabels(e);
  }


  public Rectangle  computeBounds() {
    Rectangle bounds = delegate.computeBounds();

    // Elements added after construction are not in the delegate's layout, so their current
    // realizer bounds are merged into the delegate's rectangle.
    for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
      if (!nodeMap.containsKey(nc.current())) {
        NodeRealizer nr = graph.getNodeRealizer(nc.current());
        nr.expandBounds(bounds);
      }
    }

    for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
      if (!edgeMap.containsKey(ec.current())) {
        EdgeRealizer er = graph.getEdgeRealizer(ec.current());
        er.expandBounds(bounds);
      }
    }

    return bounds;
  }
}
