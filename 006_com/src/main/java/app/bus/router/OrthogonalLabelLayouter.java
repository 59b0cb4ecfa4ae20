package app.bus.router;

import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.EdgeRouter;
import app.layout.Layouter;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node;
import app.linked.NodeCursor;
import graph.transform.GraphRemover;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

/**
 * This layouter restricts routing to the area around the elements selected
 * by the OrthogonalEdgeRouter's node or edge key. Elements outside that area
 * are removed during the run and the area is fenced by four temporary nodes.
 * If the OrthogonalEdgeRouter is not in the core layouter's
 * delegate chain, a runtime exception is thrown.
 * Small graphs, or a router in mode 0, are simply passed to the core layouter.
 */
public class OrthogonalLabelLayouter extends AbstractLayouter {
  private int threshold = 200;

  public OrthogonalLabelLayouter(Layouter coreLayouter) {
    setCoreLayouter(coreLayouter);
  }

  /**
   * Returns true if this configured layouter can handle the graph,
   * false otherwise. This implementation asks the core layouter.
   */
  public boolean isApplicable(LayoutGraph graph) {
    return getCoreLayouter().isApplicable(graph);
  }


  public void doLayout(final LayoutGraph graph) {
    FixedGroupingState router = findEdgeRouter();
    if (router == null)
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");

    // test if the threshold is reached
    if (!canRoute(graph, router)) {
      getCoreLayouter().doLayout(graph);
      return;
    }

    // collect the nodes the area is built around, depending on the router's mode
    ElementList labelNodes = new ElementList();
    // In mode 4 the area is built around the nodes marked under the node key, together with their
    // neighbours.
    if (router.getMode() == 4) {
      DataProvider labelDP = graph.getDataProvider(router.getNodeKey());
      if (labelDP != null) {
        for (NodeCursor nodeCursor = graph.getNodes(); nodeCursor.hasCurrent(); nodeCursor.advance()) {
          if (labelDP.getBoolean(nodeCursor.current())) {
            labelNodes.add(nodeCursor.current());
            for (NodeCursor k = nodeCursor.current().getAdjacentNodes(); k.hasCurrent(); k.advance()) {
              labelNodes.add(k.current());
            }
          }
        }
      }
    }
    // In mode 2 the area is built around the end nodes of the edges marked under the edge key.
    if (router.getMode() == 2) {
      DataProvider labelDP = graph.getDataProvider(router.getEdgeKey());
      if (labelDP != null) {
        for (EdgeCursor edgeCursor = graph.getEdges(); edgeCursor.hasCurrent(); edgeCursor.advance()) {
          if (labelDP.getBoolean(edgeCursor.current())) {
            labelNodes.add(edgeCursor.current().source());
            labelNodes.add(edgeCursor.current().target());
          }
        }
      }
    }
    Rectangle2D bounds = EdgeRouter.computeBounds(graph, labelNodes.cursor());

    // The margin is five times the router spacing but at least 50. A spacing of 20 gives 100 on
    // each side.
    double offset = Math.max(5 * router.getSpacing(), 50);
    bounds.setFrame(bounds.getX() - offset, bounds.getY() - offset,
            bounds.getWidth() + 2 * offset,
            bounds.getHeight() + 2 * offset);

    GraphRemover delayedRemover = new GraphRemover(graph);
    Set labelElements = new HashSet();
    // Edges not inside the area are removed. The ends of edges inside it are kept even when those
    // nodes lie outside.
    for (EdgeCursor ec = graph.getEdges(); ec.hasCurrent(); ) {
      Edge edge = ec.current();
      if (EdgeRouter.isEdgeInside(graph, edge, bounds)) {
        labelElements.add(edge.source());
        labelElements.add(edge.target());
      } else {
        delayedRemover.removeEdge(edge);
      }
      ec.advance();
    }
    for (NodeCursor nc = graph.getNodes(); nc.hasCurrent(); ) {
      Node n = nc.current();
      NodeBounds nb = graph.getNodeBounds(n);
      if (!bounds.intersects(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight())) {
        if (!labelElements.contains(n)) {
          delayedRemover.removeNode(n);
        }
      }
      nc.advance();
    }
    // Four bars 10 thick fence the area. The left and right bars are 20 taller than it, and the
    // top and bottom bars are 20 wider, so that the corners close.
    Node n1 = graph.createNode();
    graph.setSize(n1, 10, 20 + bounds.getHeight());
    graph.setLocation(n1, bounds.getX() - 10, bounds.getY() - 10);
    Node n2 = graph.createNode();
    graph.setSize(n2, 10, 20 + bounds.getHeight());
    graph.setLocation(n2, bounds.getX() + bounds.getWidth(), bounds.getY() - 10);

    Node n3 = graph.createNode();
    graph.setSize(n3, 20 + bounds.getWidth(), 10);
    graph.setLocation(n3, bounds.getX() - 10, bounds.getY() - 10);
    Node n4 = graph.createNode();
    graph.setSize(n4, 20 + bounds.getWidth(), 10);
    graph.setLocation(n4, bounds.getX() - 10, bounds.getY() + bounds.getHeight());

    getCoreLayouter().doLayout(graph);
    graph.removeNode(n1);
    graph.removeNode(n2);
    graph.removeNode(n3);
    graph.removeNode(n4);
    // The fence nodes are removed before the pending elements are restored, so only the original
    // graph is put back.
    delayedRemover.flushPending();
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public int getThreshold() {
    return threshold;
  }

  FixedGroupingState findEdgeRouter() {
    Layouter ch = getCoreLayouter();
    while (ch instanceof DelegatingLayouter) {
      if (ch instanceof FixedGroupingState)
        return (FixedGroupingState) ch;
      ch = ((DelegatingLayouter) ch).getCoreLayouter();
    }
    return null;
  }

  /**
   * Unlike OrthogonalEdgeLayouter, this layouter runs only when the router is not in mode 0.
   */
  boolean canRoute(LayoutGraph graph, FixedGroupingState orthogonalEdgeRouter) {
    if (orthogonalEdgeRouter.getMode() == 0)
      return false;
    if (graph.nodeCount() + graph.edgeCount() < getThreshold())
      return false;
    return true;
  }
}
