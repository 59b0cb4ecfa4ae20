package app.bus.router;

import app.geometry.Point2;
import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.EdgeRouter;
import app.layout.Layouter;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node;
import app.linked.NodeCursor;
import app.linked.ObjectCursor;
import app.linked.TypedStore;
import graph.transform.ArrayUtil;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;
import app.transform.Indexer;
import app.transform.StoreFactory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This layouter routes the edges of large graphs in parts.
 * The nodes are split by position into groups; edges between different
 * groups are routed group by group with the OrthogonalEdgeRouter found
 * in the core layouter's delegate chain.
 * If there is no OrthogonalEdgeRouter in that chain, a runtime exception is thrown.
 * Graphs below the threshold, or whose router is not in mode 0,
 * are simply passed to the core layouter.
 */
public class OrthogonalEdgeLayouter extends AbstractLayouter {
  private static final boolean DEBUG = false;

  private int threshold = 1000;

  public OrthogonalEdgeLayouter(Layouter coreLayouter) {
    setCoreLayouter(coreLayouter);
  }

  /**
   * Returns true if this configured layouter can handle the graph,
   * false otherwise. This implementation asks the core layouter.
   */
  public boolean isApplicable(LayoutGraph graph) {
    return getCoreLayouter().isApplicable(graph);
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public int getThreshold() {
    return threshold;
  }

  /**
   * Split the graph into groups of nodes and route the edges between groups.
   * <p>
   * First the algorithm decides if the graph is big enough to be split.
   * If so, it tries several group sizes and keeps the one that yields the fewest regions.
   * Then it removes all edges inside a group and all nodes not touching an edge between
   * groups, places placeholder nodes for the regions and runs the core layouter.
   * After restoring the removed elements, the edges between groups are routed
   * one group at a time.
   */
  public void doLayout(final LayoutGraph graph) {
    FixedGroupingState router = findEdgeRouter();
    if (router == null)
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");

    // test if the threshold is reached
    if (!canRoute(graph, router)) {
      getCoreLayouter().doLayout(graph);
      return;
    }

    // Test different group sizes to find the most compact.
    // First try the default size
    TypedStore components = graph.getNodeStore();
    int size = Integer.MAX_VALUE;
    // The starting group size is a quarter of the threshold, capped at 200; with the default
    // threshold of 1000 it is 200.
    int defaultSize = Math.min(getThreshold() / 4, 200);
    int bestSize = defaultSize;
    // Sizes double up to 2000, so from 200 the sizes tried are 200, 400, 800 and 1600. If the
    // start is already above 2000, only that one size is tried.
    for (int groupSize = defaultSize; groupSize <= Math.max(defaultSize, 2000); groupSize *= 2) {
      int n = computeRouteDistance(graph, components, groupSize);
      // Dividing by n throws ArithmeticException when no group was formed, which happens on an
      // empty graph.
      int rows = (graph.nodeCount() / n);
      Set emptyRegions = findEmptyRegions(graph, components);
      // A size wins only if it gives fewer regions than the best so far. Because rows is also
      // compared with the current best region count, a size can also lose on its row count.
      if (emptyRegions != null &&
              emptyRegions.size() < size && rows < size) {
        size = emptyRegions.size();
        bestSize = groupSize;
      }
    }
    // This rerun is needed because the loop leaves the group numbers of the last size tried in
    // components, not those of the best size.
    int n = computeRouteDistance(graph, components, bestSize);
    Set emptyRegions = findEmptyRegions(graph, components);

    // mark the edges between different groups and their end nodes
    TypedStore crossingNodes = graph.getNodeStore();
    EdgeMap crossingEdges = graph.getEdgeMap();

    EdgeList crossingEdgesList = new EdgeList();
    new ElementList();
    for (EdgeCursor ec = graph.getEdges(); ec.hasCurrent(); ec.advance()) {
      Edge currentEdge = ec.current();
      if (components.getInt(currentEdge.source()) != components.getInt(currentEdge.target())) {
        crossingEdges.setBoolean(currentEdge, true);
        crossingEdgesList.add(currentEdge);
        crossingNodes.setBoolean(currentEdge.source(), true);
        crossingNodes.setBoolean(currentEdge.target(), true);
      }
    }

    // remove all other edges and nodes
    GraphRemover delayedRemover = new GraphRemover(graph);
    for (EdgeCursor ec = graph.getEdges(); ec.hasCurrent(); ec.advance()) {
      if (!crossingEdges.getBoolean(ec.current())) {
        delayedRemover.removeEdge(ec.current());
      }
    }
    GraphRemover delayedNodeRemover = new GraphRemover(graph);
    for (NodeCursor nc = graph.getNodes(); nc.hasCurrent(); nc.advance()) {
      if (!crossingNodes.getBoolean(nc.current())) {
        delayedNodeRemover.removeNode(nc.current());
      }
    }

    // add representative nodes for the regions
    List representativeNodes = null;
    if (emptyRegions != null) {
      representativeNodes = new ArrayList(emptyRegions.size());
      for (Iterator i = emptyRegions.iterator(); i.hasNext();) {
        Rectangle2D rect = (Rectangle2D) i.next();
        Node node = graph.createNode();
        representativeNodes.add(node);
        graph.setSize(node, rect.getWidth(), rect.getHeight());
        graph.setLocation(node, rect.getX(), rect.getY());
      }
    }

    // The placeholder nodes are still in the graph at this point. The router treats the empty
    // regions as obstacles instead of routing through them.
    getCoreLayouter().doLayout(graph);

    if (representativeNodes != null) {
      for (Iterator i = representativeNodes.iterator(); i.hasNext();) {
        graph.removeNode((Node) i.next());
      }
    }

    // restore edges and nodes just removed
    delayedNodeRemover.flushPending();
    delayedRemover.flushPending();

    // switch the router to mode 2 and register the crossing edges under its edge key
    byte edgeMode = router.getMode();
    Object saveCritical = router.getEdgeKey();
    DataProvider criticalEdges = graph.getDataProvider(saveCritical);
    router.setMode((byte) 2);
    graph.setValue(saveCritical, DataFactory.createDataProvider(crossingEdges));

    // The indexer is built on the group numbers so that each pass can focus on one group.
    Indexer indexer = new Indexer(graph, components);
    indexer.initialize();

    ElementList tempNodes = new ElementList();
    EdgeList tempEdges = new EdgeList();

    // route the crossing edges one group at a time
    for (int i = 0; i < n; i++) {
      Integer current = new Integer(i);
      indexer.setCurrent(current);
      collectIntersectingElements(tempEdges, tempNodes, crossingEdgesList, graph);
      getCoreLayouter().doLayout(graph);
      // The elements taken out for this pass are put back before the next group is handled.
      removeElements(tempEdges, tempNodes, graph);
      indexer.clear(current);
    }
    indexer.flush();

    // restore critical edges
    if (criticalEdges != null) {
      graph.setValue(saveCritical, criticalEdges);
    } else {
      graph.removeElement(saveCritical);
    }

    // restore edge mode
    router.setMode(edgeMode);

    // clear marker data
    graph.removeEdges(crossingEdges);
    graph.removeNodes(crossingNodes);
    graph.removeNodes(components);
  }

  /**
   * Only layouters reached through DelegatingLayouter links are searched. The chain stops at the
   * first layouter that does not delegate.
   */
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
   * Edges are popped until the list is empty, so the lists can be reused on the next pass.
   */
  void removeElements(EdgeList tempEdges, ElementList tempNodes, LayoutGraph graph) {
    while (!tempEdges.isEmpty()) {
      graph.removeElement(tempEdges.pop());
    }
    while (!tempNodes.isEmpty()) {
      graph.getDataProvider(tempNodes.pop());
    }
  }

  /**
   * Crossing edges that have a bend inside the bounds of the current nodes, padded by 10 on each
   * side, are taken out of the graph into tempEdges. Their end nodes that belong to no group go
   * into tempNodes. The same holds for end nodes whose bounds intersect that area.
   */
  void collectIntersectingElements(EdgeList tempEdges, ElementList tempNodes,
                                   EdgeList edges, LayoutGraph graph) {
    Rectangle2D rect = new Rectangle2D.Double();

    tempEdges.clear();
    tempNodes.clear();
    Rectangle2D area = EdgeRouter.computeBounds(graph, graph.getNodes());
    // increase area by some pixels
    area.setFrame(area.getX() - 10, area.getY() - 10,
            area.getWidth() + 20, area.getHeight() + 20);
    for (EdgeCursor ec = edges.cursor(); ec.hasCurrent(); ec.advance()) {
      Edge e = ec.current();
      for (ObjectCursor bc = graph.getBends(e).cursor(); bc.hasCurrent(); bc.advance()) {
        Point2 p = (Point2) bc.current();
        if (area.contains(p.x, p.y)) {
          tempEdges.add(e);
          // take along endpoints without group
          if (e.source().getGroup() == null) {
            graph.removeElement(e.source());
            tempNodes.add(e.source());
          }
          if (e.target().getGroup() == null) {
            graph.removeElement(e.target());
            tempNodes.add(e.target());
          }
          graph.removeEdge(e);
          // One bend inside the area is enough; the remaining bends of the edge are not checked.
          break;
        }
      }
      NodeBounds bounds = graph.getNodeBounds(e.source());
      rect.setFrame(bounds.getX(), bounds.getY(),
              bounds.getWidth(),
              bounds.getHeight());
      if (e.source().getGroup() == null && area.intersects(rect)) {
        graph.removeElement(e.source());
        tempNodes.add(e.source());
      }
      bounds = graph.getNodeBounds(e.target());
      rect.setFrame(bounds.getX(), bounds.getY(),
              bounds.getWidth(),
              bounds.getHeight());
      if (e.target().getGroup() == null && area.intersects(rect)) {
        graph.removeElement(e.target());
        tempNodes.add(e.target());
      }
    }
  }

  /**
   * Returns the number of groups. As a side effect, each node's group number is written to
   * nodeStore.
   */
  int computeRouteDistance(LayoutGraph graph, TypedStore nodeStore, int size) {
    Node[] nodes = graph.getNodeArray();
    Comparator xcomp = new PositionComparator(graph, true);
    Comparator ycomp = new PositionComparator(graph, false);

    return placeNodesRecursive(nodeStore, size, nodes, 0, nodes.length, xcomp, ycomp, true, 0);
  }

  /**
   * Splits nodes[offset, length) into halves recursively, alternating between sorting by x and
   * sorting by y, until a part is smaller than size. Each such part gets the next index, and the
   * index after the last part is returned.
   */
  int placeNodesRecursive(TypedStore nodeStore, int size,
                          Node[] nodes, int offset, int length, Comparator xcomp,
                          Comparator ycomp, boolean vertical,
                          int index) {
    // recompute component number
    int w = length - offset - 1;
    if (w < size) {
      // assign all nodes of this part to the current index
      for (int i = offset; i < length; i++) {
        nodeStore.setInt(nodes[i], index);
      }
      index++;
    } else {
      int offset0 = offset;
      int length0 = offset + w / 2;

      int offset1 = offset + w / 2;
      int length1 = length;

      // Only this part of the array is sorted, so the split follows the nodes' positions along the
      // current axis.
      ArrayUtil.sort(nodes, offset, length, vertical ? xcomp : ycomp);

      index = placeNodesRecursive(nodeStore, size, nodes, offset0, length0,
              xcomp, ycomp, !vertical, index);
      index = placeNodesRecursive(nodeStore, size, nodes, offset1, length1,
              xcomp, ycomp, !vertical, index);
    }
    return index;
  }

  double computeAverageNodeSpan(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return 0;
    }
    double avgNodeSpan = 0;
    for (NodeCursor nc = graph.getNodes(); nc.hasCurrent(); nc.advance()) {
      avgNodeSpan += graph.getWidth(nc.current()) + graph.getHeight(nc.current());
    }
    // Width and height are summed per node, so the total is divided by twice the node count. Two
    // nodes of 10x20 and 30x40 give 100 / 4 = 25.
    avgNodeSpan = avgNodeSpan / (2 * graph.nodeCount());
    return avgNodeSpan;
  }

  /**
   * Returns grid regions that cover nodes without a crossing edge, merged into rectangles. Cell
   * sizes from half the average span down to just above 10, and from twice the span up to below
   * 1000, are tried. The size with the fewest regions is used. Returns null if there are no such
   * nodes.
   */
  Set findEmptyRegions(LayoutGraph graph, DataProvider components) {

    double avgNodeSpan = computeAverageNodeSpan(graph);

    TypedStore crossingNodes = StoreFactory.createTypedStore(new boolean[graph.nodeCount()]);
    EdgeCursor crossingEdges = graph.getEdges();
    while (crossingEdges.hasCurrent()) {
      Edge e = crossingEdges.current();
      if (components.getInt(e.source()) != components.getInt(e.target())) {
        crossingNodes.setBoolean(e.source(), true);
        crossingNodes.setBoolean(e.target(), true);
      }
      crossingEdges.advance();
    }

    Set result = buildGridRegions(graph, crossingNodes, avgNodeSpan);
    if (result == null) return null;
    double bestSize = avgNodeSpan;
    int bestNumRegions = result.size();

    // With an average span of 25 this tries 12.5 only; the upward loop tries 50, 100, 200, 400 and
    // 800.
    for (double cellSize = avgNodeSpan / 2; cellSize > 10; cellSize /= 2) {
      Set regions = buildGridRegions(graph, crossingNodes, cellSize);
      if (regions != null) {
        if (regions.size() < bestNumRegions) {
          bestNumRegions = regions.size();
          bestSize = cellSize;
        }
      }
    }

    for (double cellSize = avgNodeSpan * 2; cellSize < 1000; cellSize *= 2) {
      Set regions = buildGridRegions(graph, crossingNodes, cellSize);
      if (regions != null) {
        if (regions.size() < bestNumRegions) {
          bestNumRegions = regions.size();
          bestSize = cellSize;
        }
      }
    }

    result = buildGridRegions(graph, crossingNodes, bestSize);
    return result;
  }

  Set buildGridRegions(LayoutGraph graph, DataProvider nodes, double size) {

    Set regions = new HashSet();

    // grid cells covered by the marked nodes
    Set candidates = new HashSet();

    Rectangle2D.Double rect = new Rectangle2D.Double();
    // fill candidate set
    for (NodeCursor nc = graph.getNodes(); nc.hasCurrent(); nc.advance()) {
      Node node = nc.current();
      if (nodes.getBoolean(node)) {
        double ptx = graph.getX(node);
        double pty = graph.getY(node);
        double swidth = graph.getWidth(node);
        double sheight = graph.getHeight(node);

        // Cells are aligned to multiples of size. A node at x = 25 with width 10 and size 20
        // covers the cells starting at 20.
        for (double x = (int) (ptx / size) * size; x < ptx + swidth; x += size) {
          for (double y = (int) (pty / size) * size; y < pty + sheight; y += size) {
            rect.setFrame(x, y, size, size);
            // Rectangle2D equality compares the frame, so the mutable rect works as a lookup key.
            // A copy is what gets stored.
            if (!candidates.contains(rect)) {
              candidates.add(rect.getBounds2D());
            }
          }
        }

      }
    }

    // collect the grid cells of the other nodes; a node touching a candidate cell
    // contributes its own bounds instead
    for (NodeCursor nc = graph.getNodes(); nc.hasCurrent(); nc.advance()) {
      Node node = nc.current();
      if (!nodes.getBoolean(node)) {
        double ptx = graph.getX(node);
        double pty = graph.getY(node);
        double swidth = graph.getWidth(node);
        double sheight = graph.getHeight(node);

        cells:
        for (double x = (int) (ptx / size) * size; x < ptx + swidth; x += size) {
          for (double y = (int) (pty / size) * size; y < pty + sheight; y += size) {
            rect.setFrame(x, y, size, size);
            if (candidates.contains(rect)) {
              // A node that overlaps a crossing node's cell adds its own bounds instead of grid
              // cells, and its remaining cells are skipped.
              rect.setFrame(ptx, pty, swidth, sheight);
              regions.add(rect.getBounds2D());
              break cells;
            }
            if (!regions.contains(rect)) {
              regions.add(rect.getBounds2D());
            }
          }
        }
      }
    }

    if (regions.isEmpty()) return null;

    // merge neighbours in the same row
    Rectangle2D.Double[] arr = (Rectangle2D.Double[])
            regions.toArray(new Rectangle2D.Double[regions.size()]);
    ArrayUtil.sort(arr, new YThenXComparator(this));
    // The regions are sorted by y then x, so touching cells in a row are adjacent. A merged rect
    // keeps growing to absorb the next one.
    rect = arr[0];
    for (int i = 1; i < arr.length; i++) {
      Rectangle2D.Double rect2 = arr[i];
      if (rect.getMaxX() == rect2.getMinX() &&
              rect.getMinY() == rect2.getMinY()) {
        regions.remove(rect);
        regions.remove(rect2);
        rect.setFrame(rect.x, rect.y, rect.width + rect2.width, rect.height);
        regions.add(rect);
      } else {
        rect = rect2;
      }
    }

    // merge neighbours of equal width in the same column
    arr = (Rectangle2D.Double[]) regions.toArray(new Rectangle2D.Double[regions.size()]);
    ArrayUtil.sort(arr, new XThenYComparator(this));
    rect = arr[0];
    for (int i = 1; i < arr.length; i++) {
      Rectangle2D.Double rect2 = arr[i];
      // Cells in a column are merged only when their widths line up exactly, so the result stays
      // rectangular.
      if (rect.getMaxY() == rect2.getMinY() &&
              rect.getMinX() == rect2.getMinX() &&
              rect.getMaxX() == rect2.getMaxX()) {
        regions.remove(rect);
        regions.remove(rect2);
        rect.setFrame(rect.x, rect.y, rect.width, rect.height + rect2.height);
        regions.add(rect);
      } else {
        rect = rect2;
      }
    }

    return regions;
  }

  /**
   * Splitting is only done when the router is in mode 0 and nodes plus edges reach the threshold.
   */
  boolean canRoute(LayoutGraph graph, FixedGroupingState orthogonalEdgeRouter) {
    if (orthogonalEdgeRouter.getMode() != 0)
      return false;
    if (graph.nodeCount() + graph.edgeCount() < getThreshold())
      return false;
    return true;
  }
}
