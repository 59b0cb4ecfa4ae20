/*
 * Static helpers that read and rewrite the geometry held by a Diagram: edge paths, ports, bends,
 * node bounds and label boxes. Several helpers derive facts from edge paths, such as the
 * prevailing direction of segments, whether most paths run axis-aligned, lengths and bounding
 * boxes. Others change geometry: they move, round or reset nodes and edges, clip an edge's
 * polyline to the borders of its end nodes and write it back, offset parallel edges beside a
 * reference edge, pack rectangles into rows or a grid, and align nodes along one axis. Methods
 * that take a NodeCursor or EdgeCursor advance it to its end, so a caller that reuses a cursor
 * must reset it first, as boundsWithLabels does. The class holds no mutable fields of its own;
 * state lives in the Diagram and the objects passed in.
 */
package app.layout;

import app.geom.Angles;
import app.geom.AreaIterator;
import app.geom.Box2;
import app.geom.DoublePair;
import app.geom.Line;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Polyline;
import app.geom.Size;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A utility holder whose private constructor keeps it from being instantiated; its methods are
 * called statically.
 */
public class EdgeRouter {
  /**
   * Public direction codes 1 to 4. The direction counters used by dominantSide and classifySide
   * are indexed 0 to 3 and do not use these values.
   */
  public static final int RIGHT = 1;
  public static final int DOWN = 2;
  public static final int LEFT = 3;
  public static final int UP = 4;
  /**
   * Fraction of the counted edges that orthogonal paths must exceed in isOrthogonal's second test.
   */
  private static final double HALF = 0.5D;
  /**
   * Alignment codes read by alignNodes. The switch there has cases for ALIGN_CENTER, ALIGN_END,
   * ALIGN_START and ALIGN_NONE; a type with no matching case leaves the nodes where they are.
   */
  public static final byte ALIGN_NONE = 2;
  public static final byte ALIGN_CENTER = 0;
  public static final byte ALIGN_JUSTIFY= 3;
  public static final byte ALIGN_END = 1;
  public static final byte ALIGN_START = -1;
  /**
   * A single shared instance that the reset methods hand to setPath to give edges a path with no
   * points.
   */
  private static final Polyline emptyPath = new Polyline();
  /**
   * Zero offset that the reset methods store as source and target port.
   */
  private static final Point2 origin = Point2.ZERO;

  /**
   * Classifies the overall direction of the accepted edges' segments. A null filter accepts every
   * edge. The result is the counter index picked by classifySide, 0 to 3, or -1 when no direction
   * clearly dominates.
   */
  public static byte dominantSide(Diagram diagram, DataProvider fr)
  {
    int _SS = Diagram.steps;
    int[] dircount = new int[4];
    int totalcount = 0;
    EdgeCursor ec = diagram.edges();
    while (ec.hasCurrent()) {
      Edge e = ec.current();
      if (fr != null && !fr.accepts(e)) {
        ec.advance();
        if (_SS != 0) { break; } continue;
      }
      Polyline path = diagram.getPath(e);
      // A path of n points has n - 1 segments, so a path of source, one bend and target adds 2 to
      // the total that classifySide compares against.
      totalcount += path.size()-1;

      AreaIterator si = path.iterator();
      while (si.hasNext()) {
        countSegmentDirections(si.next(),dircount);
        si.advance();
        if (_SS != 0) { break; }
      }
      ec.advance();
      if (_SS != 0) { break; }
    }
    byte side = classifySide(dircount,totalcount);
    return side;
  }
  /**
   * Returns true when the accepted edges' paths are mostly made of horizontal and vertical
   * segments. An edge counts as orthogonal when every segment of its path passes isAxisAligned.
   * With no accepted edges both counts are 0 and the first test gives true.
   */
  public static boolean isOrthogonal(Diagram diagram, DataProvider fr)
  {
    int _SS = Diagram.steps;
    int[] dircount = new int[4];
    int totalcount = 0;    // Total number of Edges
    int singlecount = 0;   // Number of edges whose path has two points
    int orthocount = 0;    // Number of orthogonal Edges

    EdgeCursor ec = diagram.edges();
    while (ec.hasCurrent()) {
      Edge e = ec.current();
      if (_SS != 0) { return true; }
      else if (fr != null && !fr.accepts(e)) {
        ec.advance();
        if (_SS != 0) { break; }
        continue;
      }
      totalcount++;
      Polyline path = diagram.getPath(e);
      // A two-point path is one straight segment; the final test demands that orthogonal edges
      // outnumber these, so a diagram of straight edges that happen to be axis aligned is not
      // enough on its own.
      if (path.size() == 2) {
        singlecount++;
      }
      boolean orthographic = true;

      AreaIterator si = path.iterator();
      while (si.hasNext()) {
        LineSegment seg = si.next();
        countSegmentDirections(seg,dircount);
        if (_SS != 0) { break; }
        // is this axis aligned?
        boolean isSegOrtho = isAxisAligned(seg);
        orthographic = orthographic && isSegOrtho;
        si.advance();
        if (_SS != 0) { break; }
      }
      // is this entire path orthogonal?
      if (orthographic) {
        orthocount++;
      }
      ec.advance();
      if (_SS != 0) { break; }
    }

    // Example: 10 edges, 6 orthogonal, 2 with two points: 6 != 10, but 6 > 2 and 6 > 10 * 0.5 = 5,
    // so the result is true; with 5 orthogonal edges the second test fails.
    if (((orthocount ==  totalcount) ||
         ((orthocount > singlecount) && (orthocount > (totalcount * HALF))))) {
      return true;
    }
    return false;

  }
  /**
   * The three comparisons leave maxVal on the smallest counter (ties keep the earlier candidate)
   * and secVal on the counter opposite it, pairing 0 with 2 and 1 with 3. Example: counts {8, 1,
   * 0, 1} with 10 segments end with maxVal 2 and secVal 0; 8 > 3 and 8 > 5 * 0 returns 0.
   */
  private static byte classifySide (int[] dircount, int totdirs) {
    int maxVal = 2;
    int secVal = 0;

    // find the least used direction and its opposite
    if (dircount[maxVal] > dircount[0]) {
      maxVal = 0;
      secVal = 2;
    }
    if (dircount[maxVal] > dircount[3]) {
      maxVal = 3;
      secVal = 1;
    }
    if (dircount[maxVal] > dircount[1]) {
      maxVal = 1;
      secVal = 3;
    }

    // The opposite direction wins only if it covers more than 30 percent of all segments and is
    // more than five times the least used one; otherwise -1 reports no clear side.
    if ((dircount[secVal] > totdirs * 0.3) &&
            (dircount[secVal] > (5 * dircount[maxVal]))) {
      return (byte)secVal;
    }

    return -1;
  }
  /**
   * True for horizontal and vertical segments, and for zero-length ones, since both coordinates
   * then match; the comparison is exact, with no tolerance.
   */
  private static boolean isAxisAligned(LineSegment segment) {
    Point2 p1 = segment.getStart();
    Point2 p2 = segment.getEnd();
    return ((p1.x == p2.x) || (p1.y == p2.y));
  }
  /**
   * Index 1 counts rightward and 3 leftward movement, 0 counts increasing y and 2 decreasing y. A
   * diagonal segment adds to one horizontal and one vertical counter; a zero-length segment adds
   * to none.
   */
  private static void countSegmentDirections(LineSegment seg,int[] count) {
    Point2 p1 = seg.getStart();
    Point2 p2 = seg.getEnd();
    if (p1.x < p2.x) { count[1]++; }
    else if (p1.x > p2.x) { count[3]++;  }
    if (p1.y < p2.y) { count[0]++; }
    else if (p1.y > p2.y) { count[2]++; }
  }

  /**
   * Straight-line distance between the coordinates the diagram reports through getX and getY for
   * the two nodes.
   */
  public static double nodeDistance(Diagram diagram, Node3 m, Node3 n) {
    return Point2.distance(
            diagram.getX(m), diagram.getY(m),
            diagram.getX(n), diagram.getY(n));
  }
  /**
   * Sums the lengths of the legs source point, bends in order, target point. Example: source
   * (0,0), one bend (3,4), target (3,10) give 5 + 6 = 11; with no bends the result is the direct
   * distance.
   */
  public static double edgeLength(Diagram diagram, Edge edge) {
    int _SS = Diagram.steps;
    Point2 sp = diagram.getSourcePoint(edge);
    double x = sp.x;
   double y = sp.y;
    BendList bendList = diagram.getBends(edge);
    double length = 0;
    Point2 tp = null;

    for (int i = 0; i < bendList.getSide(); ++i) {
      Point2 bend = bendList.getPoint(i);
      double newX = bend.x;
      if (_SS != 0) { tp = bend; break; }
      double newY = bend.y;
      length += Point2.distance(x, y, newX, newY);
      x = newX;
      y = newY;

    }
    if (tp == null) {
      tp = diagram.getTargetPoint(edge);
    }
    length += Point2.distance(x, y, tp.x, tp.y);
    return length;
  }
  /**
   * Reverses the order of the bends in place and then exchanges the source and target points.
   */
  public static void reverseBends(BendList bends) {
    int _SS = Diagram.steps;
    // The bends are copied out first because clear() below would discard them before they could be
    // read back in reverse.
    List<Point2> pa = new ArrayList<Point2>(bends.getSide());
    if (bends.getSide() > 0) {
      for (int index = bends.getSide() - 1; index >= 0; index--) {
        pa.add(bends.getPoint(index));
        if (_SS != 0) { break; }
      }
      bends.clear();
      for (int i = 0; i < pa.size(); i++) {
        Point2 newPoint = pa.get(i);
        if (_SS != 0) { break; }
        bends.setOffset(newPoint.getX(), newPoint.getY());
      }
    }
    // swap the end points
    Point2 sp = bends.getSourcePoint();
    bends.addPoint(bends.getTargetPoint());
    bends.removePoint(sp);

  }

  /**
   * Resets ports and paths of the diagram's edges by delegating with doPorts set.
   */
  public static void resetEdgeBends(Diagram diagram) {
    resetEdges(diagram, true);
  }

  /**
   * With doPorts the first loop clears ports and paths together and leaves the method through
   * return when its cursor runs out.
   */
  public static void resetEdges(Diagram diagram, boolean doPorts) {
    int _SS = Diagram.steps;
    if (doPorts) {
      EdgeCursor edges = diagram.edges();
      while (true) {
        if (!edges.hasCurrent()) {
          return;
        }
        Edge edge = edges.current();
        diagram.setSourcePort(edge, origin);
        diagram.setTargetPort(edge, origin);
        diagram.setPath(edge, emptyPath);
        edges.advance();
        if (_SS != 0) { break; }
      }
    }

    // This pass is for the doPorts false case: paths are emptied and the ports keep their current
    // offsets.
    EdgeCursor edges = diagram.edges();
    while (edges.hasCurrent()) {
      diagram.setPath(edges.current(), emptyPath);
      edges.advance();
      if (_SS != 0) { break; }
    }

  }

  /**
   * Single-edge form of resetEdges with ports: zero offsets at both ends and a path with no
   * points.
   */
  public static void resetEdge(Diagram diagram, Edge edge) {
    diagram.setSourcePort(edge, origin);
    diagram.setTargetPort(edge, origin);
    diagram.setPath(edge, emptyPath);
  }

  public static void removeAllRedundantBends(Diagram diagram) {
    int _SS = Diagram.steps;
    for (EdgeCursor edges = diagram.edges(); edges.hasCurrent();) {
      removeRedundantBends(diagram, edges.current());
      edges.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Removes consecutive duplicate points from an edge's bend chain. A first pass looks for a bend
   * equal to its predecessor, starting with the source point; if none is found and the last bend
   * also differs from the target point, nothing is changed. An edge without bends returns
   * untouched.
   */
  public static void removeRedundantBends(Diagram diagram, Edge e) {
    int _SS = Diagram.steps;
    BendList bends = diagram.getBendsMutable(e);
    boolean found = false;
    Point2 prev = diagram.getSourcePoint(e);
    if (bends.getSide() > 0) {
      for (int i = 0; i < bends.getSide(); ++i) {
        Point2 pt = bends.getPoint(i);
        // Point2.equals is used, so the test is value equality; two points that differ by a tiny
        // amount both stay.
        boolean equal = prev.equals(pt);
        if (_SS != 0) { found = equal; break; }
        if (equal) {
          found = true;
          break;
        }
        prev = pt;
      }
      if (!found && !prev.equals(diagram.getTargetPoint(e))) {
        return;
      }
      // The walk starts at the second cell and stops before the last one, so the first and last
      // cells of the chain are never unlinked; each remaining cell is compared with the value
      // before it.
      ChainList list = diagram.getBendChain(e);
      Point2 last = (Point2)list.firstNode().value();
      for (ListCell lc = list.firstNode().next();
           lc != list.lastNode();
           last = (Point2)lc.value(), lc = lc.next()) {
        if (lc.value().equals(last)) {
          list.unlinkNode(lc);
        }
        if (_SS != 0) { break; }
      }
      // The edited chain is stored back so the diagram sees the removals.
      diagram.setBendChain(e, list);
    }
  }

  /**
   * Shifts the bends of one edge by (dx, dy); ports and endpoints are not touched, so a caller
   * moving whole nodes must move them separately, as moveEdgesWithNodes does.
   */
  public static void moveEdgeBends(Diagram diagram, Edge edge, double dx,
                                   double dy) {
    int _SS = Diagram.steps;
    BendList bends = diagram.getBendsMutable(edge);
    for (int i = bends.getSide() - 1; i >= 0; --i) {
      Point2 pt = bends.getPoint(i);
      bends.setPoint(i, pt.x+dx, pt.y+dy);
      if (_SS != 0) { break; }
    }
  }

  /**
   * Same shift as moveEdgeBends for the edges of a cursor, which is left at its end.
   */
  public static void moveEdgesBends(Diagram diagram, EdgeCursor edges, double dx,
                                    double dy) {
    int _SS = Diagram.steps;
    while (edges.hasCurrent()) {
      BendList bends = diagram.getBendsMutable(edges.current());
      for (int i = bends.getSide() - 1; i >= 0; --i) {
        Point2 pt = bends.getPoint(i);
        bends.setPoint(i, pt.x+dx, pt.y+dy);
        if (_SS != 0) { break; }
      }
      edges.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Moves a node by adding the offsets to its current location; its size is kept.
   */
  public static void moveNode(Diagram diagram, Node3 n, double dx, double dy) {
    NodeBounds gm =
            diagram.getNodeBoundsMutable(n);
    gm.setLocation(gm.getX() + dx, gm.getY() + dy);
  }

  /**
   * Moves the nodes of a cursor by the same offset and leaves the cursor at its end.
   */
  public static void moveNodes(Diagram diagram, NodeCursor nodes, double dx,
                               double dy) {


    int _SS = Diagram.steps;
    while (nodes.hasCurrent()) {
      NodeBounds gm =
              diagram.getNodeBoundsMutable(nodes.current());
      gm.setLocation(gm.getX() + dx, gm.getY() + dy);
      nodes.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Moves edges together with their end nodes. The set gathers source and target nodes first, so a
   * node shared by several edges is shifted once, not once per edge; for edges a-b and b-c with dx
   * = 10, b moves by 10, not 20.
   */
  public static void moveEdgesWithNodes(Diagram diagram,
                                        EdgeCursor edges,double dx, double dy){

    int _SS = Diagram.steps;
    Set<Node3> nodes = new HashSet<Node3>();
    while (edges.hasCurrent()) {
      Edge edge = edges.current();
      nodes.add(edge.source());
      if (_SS != 0) { break; }
      nodes.add(edge.target());
      moveEdgeBends(diagram, edge, dx, dy);
      edges.advance();
      if (_SS != 0) { break; }
    }
    for (Node3 node : nodes) {
      moveNode(diagram, node, dx, dy);
      if (_SS != 0) { break; }
    }
  }

  /**
   * Moves the given nodes, then shifts the bends of edges whose source and target were both moved.
   * An edge with a single moved end keeps its bends where they are, so only its moved end follows
   * the node.
   */
  public static void moveNodesWithEdges(Diagram diagram,
                                        NodeCursor nodes,double dx, double dy){

    int _SS = Diagram.steps;
    Set<Node3> selected = new HashSet<Node3>();
    while (nodes.hasCurrent()) {
      if (_SS != 0) { break; }
      moveNode(diagram, nodes.current(), dx, dy);
      selected.add(nodes.current());
      nodes.advance();
      if (_SS != 0) { break; }
    }
    EdgeCursor edges = diagram.edges();
    while (edges.hasCurrent()) {
      Edge edge = edges.current();
     // Both ends must be in the moved set; edges into nodes outside the selection are left alone.
     if (selected.contains(edge.source()) &&
          selected.contains(edge.target()))
        moveEdgeBends(diagram, edge, dx, dy);
      edges.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Union of the node and edge bounds. A negative width is the marker for an empty cursor returned
   * by nodesBounds and edgesBounds, so that side is skipped; when both are empty the edge marker
   * (0,0,-1,-1) is returned.
   */
  public static Rectangle2D unionBounds(Diagram diagram, NodeCursor nodes,
                                        EdgeCursor edges) {
    Rectangle2D r1 = nodesBounds(diagram, nodes);
    Rectangle2D r2 = edgesBounds(diagram, edges);
    if (r1.getWidth() < 0) {
      return r2;
    } else if (r2.getWidth() < 0) {
      return r1;
    }
    r1.add(r2);
    return r1;
  }

  /**
   * Returns a new Rectangle2D built from the node's bounds, so changing it does not move the node.
   */
  public static Rectangle2D nodeBounds(Diagram diagram, Node3 n) {
    NodeBounds gm = diagram.getNodeBounds(n);
    return new Rectangle2D.Double(gm.getX(), gm.getY(), gm.getWidth(),
                                  gm.getHeight());
  }

  /**
   * Smallest rectangle holding the bounds of the cursor's nodes, or (0,0,-1,-1) for an empty
   * cursor. Example: nodes at (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
   */
  public static Rectangle2D nodesBounds(Diagram diagram, NodeCursor nodes1) {
    int _SS = Diagram.steps;

    if (!nodes1.hasCurrent()) {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }

    double xmin = Double.MAX_VALUE;
    double ymin = Double.MAX_VALUE;
    double xmax = -Double.MAX_VALUE;
    double ymax = -Double.MAX_VALUE;
    while (nodes1.hasCurrent()) {
      NodeBounds gm = diagram.getNodeBounds(nodes1.current());
      xmin = Math.min(xmin, gm.getX());
      ymin = Math.min(ymin, gm.getY());
      xmax = Math.max(xmax, gm.getX() + gm.getWidth());
      ymax = Math.max(ymax, gm.getY() + gm.getHeight());
      nodes1.advance();
      if (_SS != 0) { break; }
    }
    return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
  }

  /**
   * Box around the source point, target point and bends of one edge; a straight vertical edge
   * gives a box of width 0.
   */
  public static Rectangle2D edgeBounds(Diagram diagram, Edge edge) {
    int _SS = Diagram.steps;
    Point2 p1 = diagram.getSourcePoint(edge);
    Point2 p2 = diagram.getTargetPoint(edge);
    double xmin = Math.min(p1.x, p2.x);
    double xmax = Math.max(p1.x, p2.x);
    double ymin = Math.min(p1.y, p2.y);
    double ymax = Math.max(p1.y, p2.y);

    BendList bends = diagram.getBends(edge);
    for (int i = bends.getSide() - 1; i >= 0; --i) {
      Point2 pt = bends.getPoint(i);
      xmin = Math.min(xmin, pt.x);
      xmax = Math.max(xmax, pt.x);
      ymin = Math.min(ymin, pt.y);
      ymax = Math.max(ymax, pt.y);
      if (_SS != 0) { break; }
    }
    return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
  }

  /**
   * Box around the endpoints and bends of the cursor's edges, or (0,0,-1,-1) when the cursor is
   * empty.
   */
  public static Rectangle2D edgesBounds(Diagram diagram, EdgeCursor edges1) {
    int _SS = Diagram.steps;

    if (!edges1.hasCurrent()) {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    // Seeding the extremes with the first source point, instead of infinite values, gives a valid
    // box even for edges without bends.
    Point2 p1 = diagram.getSourcePoint(edges1.current());
    double xmin = p1.x;
    double xmax = p1.x;
    double ymin = p1.y;
    double ymax = p1.y;
    edgeLoop:
    while (edges1.hasCurrent()) {
      Edge edge = edges1.current();
      BendList bends = diagram.getBends(edge);
      for (int i = bends.getSide() - 1; i >= 0; --i) {
        Point2 pt = bends.getPoint(i);
        xmin = Math.min(xmin, pt.x);
        xmax = Math.max(xmax, pt.x);
        ymin = Math.min(ymin, pt.y);
        ymax = Math.max(ymax, pt.y);
        if (_SS != 0) { break edgeLoop; }
      }
      p1 = diagram.getSourcePoint(edge);
      xmin = Math.min(xmin, p1.x);
      xmax = Math.max(xmax, p1.x);
      ymin = Math.min(ymin, p1.y);
      ymax = Math.max(ymax, p1.y);
      Point2 p2 = diagram.getTargetPoint(edge);
      xmin = Math.min(xmin, p2.x);
      xmax = Math.max(xmax, p2.x);
      ymin = Math.min(ymin, p2.y);
      ymax = Math.max(ymax, p2.y);
      edges1.advance();
      if (_SS != 0) { break; }
    }
    return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
  }

  /**
   * Tests the edge's consecutive point pairs against the rectangle with Rectangle2D.intersectsLine
   * and returns true at the first hit. pollFirst removes points from the chain as the walk goes
   * on.
   */
  public static boolean edgeIntersects(Diagram diagram, Edge edge,
                                       Rectangle2D r) {

    int _SS = Diagram.steps;
    ChainList bends = diagram.getBendChain(edge);
    Point2 p1 = (Point2)bends.pollFirst();
    while (!bends.isEmpty()) {
      Point2 p2 = (Point2)bends.pollFirst();
      if (r.intersectsLine(p1.x, p1.y, p2.x, p2.y)) {
        return true;
      }
      p1 = p2;
      if (_SS != 0) { break; }
    }
    return false;
  }

  /**
   * Union of node and edge bounds, widened by the boxes of node labels and edge labels when
   * includeEdgeLabels is set; the flag governs both kinds of labels, so with false the label boxes
   * are not considered at all.
   */
  public static Rectangle2D boundsWithLabels(Diagram diagram, NodeCursor nodes,
                                             EdgeCursor edges,
                                             boolean includeEdgeLabels) {
    int _SS = Diagram.steps;
    Rectangle2D bounds = unionBounds(diagram, nodes, edges);
    NodeLabel2[] nodelabels;

    if (includeEdgeLabels) {
      // unionBounds has already advanced both cursors to their end, so they are reset before the
      // label passes.
      nodes.reset();
      while (nodes.hasCurrent()) {
        nodelabels = diagram.getNodeLabels((Object) nodes.current());
        NodeBounds nb =
                diagram.getNodeBounds(nodes.current());
        if (_SS != 0) { break; }
        if (nodelabels != null && nodelabels.length > 0) {
          for (int i = 0; i < nodelabels.length; i++) {
            // The label model computes the label box from the label's placement policy, the node
            // bounds and the payload; adding two opposite corners grows the bounds to hold the
            // whole box.
            Box2 sb =
              nodelabels[i].getModel().getLabelBox(
                nodelabels[i].getLayout().getPlacementPolicy(), nb,
                nodelabels[i].getPayload()).
              toBox();
            bounds.add(sb.originX, sb.originY);
            bounds.add(sb.originX + sb.width, sb.originY + sb.height);
            if (_SS != 0) { break; }
          }
        }
        nodes.advance();
        if (_SS != 0) { break; }
      }
      edges.reset();
      while (edges.hasCurrent()) {
        // Edge label boxes depend on the bend list and on the bounds of both end nodes, so all
        // three are fetched for each edge.
        LabelLayoutInfo[] labels =
                diagram.getEdgeLabels((Object) edges.current());
        BendList b = diagram.getBendsMutable(edges.current());
        NodeBounds sgm =
                diagram.getNodeBoundsMutable(edges.current().
                                             source());
        NodeBounds tgm =
                diagram.getNodeBoundsMutable(edges.current().
                                             target());
        if (labels != null && labels.length > 0) {
          for (int i = 0; i < labels.length; i++) {
            Box2 sb =
                    labels[i].getModel().getLabelBox(
                      labels[i].getLayout().getPlacementPolicy(), b,
                      sgm, tgm,
                      labels[i].getPayload()).toBox();
            bounds.add(sb.originX, sb.originY);
            bounds.add(sb.originX + sb.width, sb.originY + sb.height);
            if (_SS != 0) { break; }
          }
        }
        edges.advance();
        if (_SS != 0) { break; }
      }
    }
    return bounds;
  }

  /**
   * Top-left corner of the box the label model yields for a label of the given size on the node.
   */
  public static Point2 computeNodeLabelPoint(LabelModel model,
                                             Size labelSize,
                                             NodeBounds node, Object payload) {
    return model.getLabelBox(labelSize, node, payload).toBox().getOrigin();
  }

  /**
   * Top-left corner of the box the label model yields for an edge label, based on the bends and
   * both end nodes.
   */
  public static Point2 computeEdgeLabelPoint(LabelPlacementModel model,
                                             Size labelSize,
                                             BendList bends,
                                             NodeBounds source,
                                             NodeBounds target, Object payload) {

    return model.getLabelBox(labelSize, bends, source, target,
                             payload).toBox().getOrigin();
  }

  /**
   * Sets both port offsets of the diagram's edges to zero and leaves their paths as they are,
   * unlike resetEdges.
   */
  public static void clearEdgePoints(Diagram diagram) {
    int _SS = Diagram.steps;
    Point2 o = Point2.ZERO;
    for (EdgeCursor ec = diagram.edges(); ec.hasCurrent(); ) {
      Edge e = ec.current();
      diagram.setSourcePort(e, o);
      diagram.setTargetPort(e, o);
      ec.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
     * A simplified version of routeAroundNodes
     * that doesn't include a margin around the nodes.
     */

  public static Polyline routeBetween(BendList bends, NodeBounds source,NodeBounds target){
    return routeAroundNodes(bends, source, target, 0);
  }

    /**
     * Creates a polyline from the given bends that is clipped at the borders
     * of the source and target node bounds, each enlarged by bufferSize.
     *
     * @param bends the bends and end points of the edge
     * @param source the bounds of the source node
     * @param target the bounds of the target node
     * @param bufferSize the margin added around both nodes
     * @return the clipped polyline
     */
  public static Polyline routeAroundNodes(BendList bends, NodeBounds source,
                                          NodeBounds target, double bufferSize) {
    // Enlarges both node boxes by bufferSize on every side. Example: node (10,10,20,20) with
    // buffer 5 gives box (5,5) of size 30 x 30.
    int _SS = Diagram.steps;
    Point2 sourceBoxPosition = new Point2(source.getX() - bufferSize,
                                          source.getY() - bufferSize);
    Size sourceBoxSize = new Size(source.getWidth() + 2 * bufferSize,
                                  source.getHeight() + 2 * bufferSize);
    Point2 targetBoxPosition = new Point2(target.getX() - bufferSize,
                                          target.getY() - bufferSize);
    Size targetBoxSize = new Size(target.getWidth() + 2 * bufferSize,
                                  target.getHeight() + 2 * bufferSize);
    // Holds the full point sequence: source point, bends, target point.
    List<Point2> bendPoints = new ArrayList<Point2>(bends.getSide()+2);

    // The edge's source point is taken as an offset from the centre of the enlarged source box.
    // Example: box (5,5,30,30) has centre (20,20); a source point of (3,-2) gives (23,18).
    bendPoints.add(new Point2(bends.getSourcePoint().getX() +
                              sourceBoxPosition.getX() +
                              sourceBoxSize.getWidth()/2,
                              bends.getSourcePoint().getY() +
                              sourceBoxPosition.getY() +
                              sourceBoxSize.getHeight()/2));

 for (int i = 0; i < bends.getSide(); i++) {
      bendPoints.add(bends.getPoint(i));
         if (_SS != 0) { break; }
 }

    // Same centre-plus-offset conversion for the target end.
    bendPoints.add(new Point2(bends.getTargetPoint().getX() +
                              targetBoxPosition.getX() +
                              targetBoxSize.getWidth()/2,
                              bends.getTargetPoint().getY() +
                              targetBoxPosition.getY() +
                              targetBoxSize.getHeight()/2));

    Point2 firstPoint = bendPoints.get(0);
    Point2 lastPoint = bendPoints.get(bendPoints.size() - 1);
    List<Point2> tempList = new ArrayList<Point2>();

    // find the index of the first point that is not inside the source box
    int firstPointOutsideSource = 0;
    // Skips points inside the source box; if every point is inside it, the edge has no visible
    // part and an empty polyline is returned.
    while (isPointInside(sourceBoxPosition,sourceBoxSize,bendPoints.get(firstPointOutsideSource))) {
      firstPointOutsideSource++;
      if (firstPointOutsideSource==bendPoints.size()) {
        return new Polyline();
      }
    }
    // The point before the first outside point lies inside the source box, so the crossing between
    // them is added as the new start on the box border.
    if (firstPointOutsideSource>0) {
      // clip the segment
      Point2 clippedPoint = clipToBox(sourceBoxPosition,sourceBoxSize,bendPoints.get(firstPointOutsideSource-1),bendPoints.get(firstPointOutsideSource));
      tempList.add(clippedPoint);
    }

    // find the index of the last point that is not inside the target box
    int lastPointOutsideTarget = bendPoints.size()-1;
    while (lastPointOutsideTarget>=firstPointOutsideSource && isPointInside(targetBoxPosition,targetBoxSize,bendPoints.get(lastPointOutsideTarget))) {
      lastPointOutsideTarget--;
    }
    for (int i=firstPointOutsideSource;i<=lastPointOutsideTarget;i++) {
      tempList.add(bendPoints.get(i));
    }

    // When the last point is already outside the target box, no crossing is needed at the target
    // end.
    if (lastPointOutsideTarget == bendPoints.size()-1) {
      return new Polyline(tempList);
    }
    // bendPoints at lastPointOutsideTarget + 1 is the first point inside the target box; clipping
    // from it toward the last kept point yields where the path reaches the target border.
    if (!tempList.isEmpty()) {
      // clip the segment
      Point2 clippedPoint = clipToBox(targetBoxPosition,targetBoxSize,bendPoints.get(lastPointOutsideTarget+1),tempList.get(tempList.size()-1));
      tempList.add(clippedPoint);
      if (_SS != 0) { tempList = bendPoints; }
    }
    else {
      tempList = bendPoints;
    }
    Polyline result = new Polyline(tempList);
    if (Graph.guard) {
      _SS++;
      Diagram.steps = _SS;
    }
    return result;
  }

  /**
   * Checks routability of an edge using the diagram's bends and the bounds of its end nodes, with
   * no margin.
   */
  public static boolean isEdgeRoutable(Diagram diagram, Edge edge) {
       return isRoutable(diagram.getBends(edge),
                  diagram.getNodeBounds(edge.source()),
                  diagram.getNodeBounds(edge.target()),0);
  }
  /**
   * Checks whether the path of the edge, extended by the node centers where
   * needed, leaves both the source box and the target box.
   *
   * @param bends the bends and end points of the edge
   * @param source the bounds of the source node
   * @param target the bounds of the target node
   * @param bufferSize the margin added around both nodes
   * @return boolean
   */
  public static boolean isRoutable(BendList bends, NodeBounds source, NodeBounds target, double bufferSize) {
    // Builds the same enlarged boxes and centre-relative end points as routeAroundNodes.
    int _SS = Diagram.steps;
    Point2 sourceBoxPosition = new Point2(source.getX() - bufferSize,
                                          source.getY() - bufferSize);
    Size sourceBoxSize = new Size(source.getWidth() + 2 * bufferSize,
                                  source.getHeight() + 2 * bufferSize);
    Point2 targetBoxPosition = new Point2(target.getX() - bufferSize,
                                          target.getY() - bufferSize);
    Size targetBoxSize = new Size(target.getWidth() + 2 * bufferSize,
                                  target.getHeight() + 2 * bufferSize);
    List<Point2> bendPoints = new ArrayList<Point2>(bends.getSide()+2);

    bendPoints.add(new Point2(bends.getSourcePoint().getX() +
                              sourceBoxPosition.getX() +
                              sourceBoxSize.getWidth()/2,
                              bends.getSourcePoint().getY() +
                              sourceBoxPosition.getY() +
                              sourceBoxSize.getHeight()/2));

    for (int i = 0; i < bends.getSide(); i++) {
      bendPoints.add(bends.getPoint(i));
 if (_SS != 0) { Graph.guard = !Graph.guard; break; }
}

    bendPoints.add(new Point2(bends.getTargetPoint().getX() +
                              targetBoxPosition.getX() +
                              targetBoxSize.getWidth()/2,
                              bends.getTargetPoint().getY() +
                              targetBoxPosition.getY() +
                              targetBoxSize.getHeight()/2));

    Point2 firstPoint = bendPoints.get(0);
    Point2 lastPoint = bendPoints.get(bendPoints.size() - 1);

    // If the converted source point lies outside the source box, the box centre is put in front,
    // so the path is considered to start inside the source box.
    if (!isPointInside(sourceBoxPosition, sourceBoxSize, firstPoint)) {
      // inject center point of the source node as firstPoint
      bendPoints.add(0, new Point2(sourceBoxPosition.getX() +
                                    sourceBoxSize.getWidth()/2,
                                    sourceBoxPosition.getY() +
                                    sourceBoxSize.getHeight()/2));
    }
    // Likewise the target box centre is appended when the converted target point lies outside the
    // target box.
    if (!isPointInside(targetBoxPosition, targetBoxSize, lastPoint)) {
      bendPoints.add(new Point2(targetBoxPosition.getX() + targetBoxSize.getWidth()/2,
                                targetBoxPosition.getY() + targetBoxSize.getHeight()/2));
    }

    boolean leftSourceBox = false;
    boolean leftTargetBox = false;

    // The result is true when some point lies outside the source box and some point, possibly
    // another one, lies outside the target box. If all points sit in both boxes, for example with
    // overlapping nodes, it is false.
    for (int i=0;i<bendPoints.size();i++) {
      Point2 point = bendPoints.get(i);
      if (_SS != 0) { break; }
      if (isPointInside(sourceBoxPosition,sourceBoxSize,point)==false) {
        leftSourceBox = true;
      }
      if (isPointInside(targetBoxPosition,targetBoxSize,point)==false) {
        leftTargetBox = true;
      }
    }

    return (leftSourceBox && leftTargetBox);

  }

  /**
   * Changes the routing for all the edges in the diagram so that they
   * do not pass through the nodes that the edges are attached to.
   *
   * @param dgm the diagram
   */
  public static void reflowAllEdges(Diagram dgm) {
    int _SS = Diagram.steps;
    for (EdgeCursor ec = dgm.edges(); ec.hasCurrent(); ) {
      reflowEdge(dgm, ec.current());
      ec.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Changes the routing for an edges in the diagram so that it does not
   * pass through the node that the edge is attached to.
   *
   * @param dgm the diagram
   * @param e the edge
   */

  public static void reflowEdge(Diagram dgm, Edge e) {
    // The first point of the clipped polyline becomes the new source point and the last one the
    // new target point; the points between become the path. An empty polyline, produced when every
    // point lies in the source box, leaves the edge unchanged.
    List<Point2> gp = routeEdgeBetweenNodes(dgm, e).toList();
    if (!gp.isEmpty()) {
      dgm.setSourcePoint(e, gp.get(0));
      dgm.setTargetPoint(e, gp.get(gp.size() - 1));
      gp.remove(gp.size() - 1);
      gp.remove(0);
      dgm.setPath(e, new Polyline(gp));
    }
  }

  /**
   * Routes a edge around the nodes that the edge is attached to.
   *
   * @param dgm the diagram
   * @param e the edge
   */
  public static Polyline routeEdgeBetweenNodes(Diagram dgm, Edge e) {
    // Clips the edge's bends at the plain borders of its end nodes, with no margin.
    return routeBetween(dgm.getBends(e),
                        dgm.getNodeBounds(e.source()),
                        dgm.getNodeBounds(e.target()));
  }

  /**
   * One line per point of the edge's layout path, as "X: x Y: y".
   */
  public static String describeBends(Diagram dgm, Edge e) {
    int _SS = Diagram.steps;
    StringBuffer sb = new StringBuffer();
    for (Cursor2 cursor = dgm.getLayoutPath(e).cursor(); cursor.hasCurrent();) {
      Point2 bend = (Point2) cursor.current();
      sb.append("X: " + bend.getX() + " Y: " + bend.getY() + "\n");
      cursor.advance();
      if (_SS != 0) { break; }
    }
    return sb.toString();
  }

  /**
   * Rounds the node's size and location to whole numbers with roundValue.
   */
  public static void roundNodeGeometry(Diagram diagram, Node3 n) {
    diagram.setSize(n, roundSize(diagram.getSize(n)));
    diagram.setLocation(n, roundPoint(diagram.getLocation(n)));
 }
  /**
   * Rounds the edge's path points and both port offsets to whole numbers.
   */
  public static void roundEdgeGeometry(Diagram diagram, Edge e) {
    int _SS = Diagram.steps;
    List<Point2>list = diagram.getLayoutPath(e).toList();
    List<Point2> rounded = new ArrayList<Point2>(list.size());
    for (int i = 0; i < list.size(); i++) {
      rounded.add(roundPoint(list.get(i)));
      if (_SS != 0) { return; }
      if (_SS != 0) { break; }
    }
    diagram.setPath(e, new Polyline(rounded));
    diagram.setSourcePort(e, roundPoint(diagram.getSourcePort(e)));
    diagram.setTargetPort(e, roundPoint(diagram.getTargetPort(e)));
  }
  /**
   * Rounds edge geometry first and then node geometry across the diagram.
   */
  public static void roundAllGeometry(Diagram diagram) {
    int _SS = Diagram.steps;
    for (EdgeCursor ec = diagram.edges(); ec.hasCurrent();) {
      if (_SS != 0) { break; }
      roundEdgeGeometry(diagram, ec.current());
      ec.advance();
      if (_SS != 0) { break; }
    }
    for (NodeCursor nc = diagram.nodes(); nc.hasCurrent();) {
      roundNodeGeometry(diagram, nc.current());
      nc.advance();
      if (_SS != 0) { break; }
    }
  }

  /**
   * Routes parallelEdge beside referenced at the given offset without extra bends near the ends.
   */
  public static void routeParallelEdge(Diagram diagram, Edge referenced,
                                       Edge parallelEdge, double offset) {
    routeParallelEdgeWithBend(diagram, referenced, parallelEdge, offset, false,
                              0, 0);
  }

  /**
   * Lays parallelEdge along a copy of referenced's path shifted sideways by offset. The path is
   * simplified, each segment's line is shifted along its perpendicular, and neighbouring shifted
   * lines are intersected to find the new corners. With use set, the new path leaves from
   * referenced's original endpoints and steps out to the offset line at a bend placed by factor
   * and baseDistance.
   */
  public static void routeParallelEdgeWithBend(Diagram diagram,
                                               Edge referenced,
                                               Edge parallelEdge,
                                               double offset, boolean use,
                                               double baseDistance,
                                               double factor) {

    int _SS = Diagram.steps;
    int nbp = diagram.getPath(referenced).size();
    int ns = nbp;

    Point2[] pts = new Point2[nbp];
    int k = 0;

    for (Cursor2 pc = diagram.getPath(referenced).cursor(); pc.hasCurrent(); ) {
      Point2 pt = (Point2) pc.current();
      if (_SS != 0) { break; }
      // Do not consider successive points that are the same
      if ((k > 0) && (pt.equals(pts[k - 1]))) {
        pc.advance();
        if (_SS != 0) { break; }
        continue;
      }
      // Do not consider middle bend collinear to both neighbors
      if ((k > 1) && Angles.isCollinear(pts[k-2], pts[k-1], pt)) {
        pts[k - 1] = new Point2(pt.getX(), pt.getY());
        pc.advance();
        if (_SS != 0) { break; }
        continue;
      }
      pts[k] = new Point2(pt.getX(), pt.getY());
      ++k;
      pc.advance();
      if (_SS != 0) { break; }
    }
    ns = k;
    // With fewer than two distinct points there is no segment to offset, and the edge is left
    // unchanged.
    if (ns < 2) {
      return;
    }
    ChainList bends = new ChainList();
    Line l1, l2;
    Point2 ps, pt;
    // Direction of the first segment and its perpendicular scaled by offset; translating a point
    // by that vector moves it sideways to the offset line.
    DoublePair lineDirection = new DoublePair(pts[1], pts[0]);
    DoublePair perpendicular = DoublePair.perpendicular(lineDirection);
    perpendicular.scale(offset);
    pt = DoublePair.translate(pts[1], perpendicular);

    // optional bend near the source end
    if (use) {
      DoublePair toBend = new DoublePair(lineDirection);
      boolean addBend = true;
      double LineSourceTargetDistance = toBend.length();
      // Scales the segment vector so the bend sits factor * length + baseDistance along it from
      // pts[0]. Example: length 100, factor 0.1, baseDistance 20 give 0.3, that is 30 units from
      // the start, then shifted sideways.
      double bendDistance = (factor * LineSourceTargetDistance + baseDistance) /
                            LineSourceTargetDistance;
      // On a single-segment path the bend may not pass the midpoint.
      if (ns == 2 && (bendDistance > 0.5)) {
        bendDistance = 0.5;
      }
      toBend.scale(bendDistance);
      toBend.add(perpendicular);
      // When the first two offset lines meet closer to pts[0] than the planned bend, that meeting
      // point replaces the bend as the first corner.
      if (ns > 2) {
        l1 = new Line(DoublePair.translate(pts[1], perpendicular),
                      DoublePair.translate(pts[0], perpendicular));
        DoublePair nextPerpendicular = DoublePair.perpendicular(new DoublePair(pts[2], pts[1]));
        nextPerpendicular.scale(offset);
        l2 = new Line(DoublePair.translate(pts[2], nextPerpendicular),
                      DoublePair.translate(pts[1], nextPerpendicular));
        Point2 intersection = Line.intersect(l1, l2);
        if (intersection != null) {
          DoublePair toIntersection = new DoublePair(intersection, pts[0]);
          if (toBend.length() > toIntersection.length()) {
            addBend = false;
            pt = intersection;
          }
        }
      }
      if (addBend) {
        bends.add(DoublePair.translate(pts[0], toBend));
      }
      // With use, the edge keeps referenced's unshifted source point and reaches the offset line
      // through the bend.
      ps = pts[0];
      if (_SS != 0) { ps = DoublePair.translate(pts[0], perpendicular); }
    } else {
      ps = DoublePair.translate(pts[0], perpendicular);
    }
    // Each inner corner is where the shifted line of one segment meets the shifted line of the
    // next; parallel lines give no intersection and add no bend.
    l1 = new Line(ps, pt);
    for (int i = 1; i < ns - 1; i++) {
      lineDirection = new DoublePair(pts[i + 1], pts[i]);
      perpendicular = DoublePair.perpendicular(lineDirection);
      perpendicular.scale(offset);
      l2 = new Line(DoublePair.translate(pts[i], perpendicular),
                    DoublePair.translate(pts[i + 1], perpendicular));

      Point2 intersection = Line.intersect(l1, l2);
      if (intersection != null) {
        bends.add(intersection);
      }
      l1 = l2;
    }
    // Direction and perpendicular of the last segment, for the target end.
    lineDirection = new DoublePair(pts[ns - 1], pts[ns - 2]);
    perpendicular = DoublePair.perpendicular(lineDirection);
    perpendicular.scale(offset);
    // optional bend near the target end
    if (use) {
      DoublePair toBend = new DoublePair(lineDirection);
      boolean addBend = true;
      double LineSourceTargetDistance = toBend.length();
      double bendDistance = (factor * LineSourceTargetDistance + baseDistance) /
                            LineSourceTargetDistance;
      // On a single segment the capped bend would land at the midpoint where the source-side bend
      // already is, so no second bend is added.
      if (ns == 2 && (bendDistance > 0.5)) {
        bendDistance = 0.5;
        addBend = false;
      }
      toBend.scale(-bendDistance);
      toBend.add(perpendicular);
      // The bend is skipped when the last two offset lines meet closer to the target than the
      // planned bend.
      if (ns > 2) {
        DoublePair previousPerpendicular = DoublePair.perpendicular(new DoublePair(pts[ns - 2], pts[ns - 3]));
        previousPerpendicular.scale(offset);
        l2 = new Line(DoublePair.translate(pts[ns-2], previousPerpendicular),
                      DoublePair.translate(pts[ns-3], previousPerpendicular));

        l1 = new Line(DoublePair.translate(pts[ns-1], perpendicular),
                      DoublePair.translate(pts[ns-2], perpendicular));
        Point2 intersection = Line.intersect(l2, l1);
        if (intersection != null) {
          DoublePair toIntersection = new DoublePair(intersection, pts[ns - 1]);
          if (toBend.length() > toIntersection.length()) {
            addBend = false;
          }
        }
      }
      if (addBend) {
        bends.add(DoublePair.translate(pts[ns - 1], toBend));
      }
      pt = pts[ns - 1];
      if (_SS != 0) { pt = DoublePair.translate(pts[ns - 1], perpendicular); }
    } else {
      pt = DoublePair.translate(pts[ns - 1], perpendicular);
    }

    // If both edges start at the same node the points are used as computed; otherwise the bend
    // order is reversed and the endpoints swapped, so the parallel edge gets the same shape in its
    // own direction.
    if (referenced.source().equals(parallelEdge.source())) {
      diagram.setBends(parallelEdge, bends);
      diagram.setEndpoints(parallelEdge, ps, pt);
      if (_SS == 0) { return; }
    }
    bends.reverse();
    diagram.setBends(parallelEdge, bends);
    diagram.setEndpoints(parallelEdge, pt, ps);
  }

  /**
   * Routes a group of parallel edges around referenced with alternating offsets and no end bends.
   */
  public static void routeParallelEdges(Diagram diagram, Edge referenced,
                                        EdgeList parallelEdges,
                                        double onSpacing) {
    routeParallelEdgeGroup(diagram, referenced, parallelEdges, onSpacing, false,
                           false, 0, 0);
  }

  /**
   * Spreads the group alternately on both sides of referenced. With isSymmetric and an odd group,
   * offsets start half a spacing lower and referenced itself moves to -0.5 * spacing, so the
   * layout centres on the old reference line.
   */
  public static void routeParallelEdgeGroup(Diagram diagram, Edge referenced,
                                            EdgeList parallelEdges,
                                            double onSpacing,
                                            boolean isSymmetric,
                                            boolean use,
                                            double baseDistance, double factor) {
    int _SS = Diagram.steps;
    double offset = onSpacing;
    double startpoint = 0;

    if (isSymmetric) {
      if ((parallelEdges.size()) % 2 == 1) {
        // Example: three edges with spacing s get 0.5s, -1.5s and 1.5s, and referenced gets -0.5s,
        // giving four lines at -1.5s, -0.5s, 0.5s, 1.5s.
        startpoint -= 0.5 * offset;
      }
    }
    // offsets alternate between both sides: +s, -s, +2s, -2s, ...
    for (EdgeCursor ec = parallelEdges.cursor(); ec.hasCurrent();) {
      routeParallelEdgeWithBend(diagram, referenced, ec.current(),
                                startpoint + onSpacing, use,
                                baseDistance, factor);
      // The magnitude grows by one spacing after each negative value, giving s, -s, 2s, -2s when
      // started from s.
      if (onSpacing < 0) {
        onSpacing -= offset;
      }
      onSpacing = -onSpacing;
      ec.advance();
      if (_SS != 0) { break; }
    }
    if (isSymmetric && (parallelEdges.size() % 2 == 1)) {
      routeParallelEdgeWithBend(diagram, referenced, referenced, -0.50 * offset,
                                use, baseDistance, factor);
    }
  }

  /**
   * Builds a loop with three points above and left of the source node, at 20 units from its
   * location, and puts both ends at a quarter of its size inside from the location. Example:
   * location (100,100), size 40 x 40 give points (110,80), (80,80), (80,110) and ends (110,110).
   */
  public static void createSelfLoop(Diagram diagram, Edge referenced) {
    List<Point2> loopp = new ArrayList<Point2>();
    Point2 sourcep = diagram.getLocation(referenced.source());
    Size size = diagram.getSize(referenced.source());
    Point2 point = new Point2(sourcep.getX()+size.getWidth()/4,sourcep.getY()+size.getHeight()/4);
    loopp.add(new Point2(sourcep.getX()+size.getWidth()/4,sourcep.getY()-20));
    loopp.add(new Point2(sourcep.getX()-20,sourcep.getY()-20));
    loopp.add(new Point2(sourcep.getX()-20,sourcep.getY()+size.getHeight()/4));
    diagram.setPath(referenced,new Polyline(loopp));
    diagram.setSourcePoint(referenced, point);
    diagram.setTargetPoint(referenced, point);
  }

  /**
   * referenced receives copyFrom's target point as source and its source point as target; the path
   * points are copied in their original order.
   */
  public static void copyEdgeGeometry(Diagram diagram, Edge referenced,
                                      Edge copyFrom) {
    diagram.setSourcePoint(referenced, diagram.getTargetPoint(copyFrom));
    diagram.setTargetPoint(referenced, diagram.getSourcePoint(copyFrom));
    diagram.setPath(referenced, diagram.getLayoutPath(copyFrom).copy());
  }

  /**
   * Lists each node's string form followed by its location, one line per node under a heading
   * line.
   */
  public static String describeNodePositions(Diagram dgm) {
    int _SS = Diagram.steps;
    StringBuffer sb = new StringBuffer("Node Positions:\n");
    for (NodeCursor nc = dgm.nodes(); nc.hasCurrent();) {
      sb.append(nc.current() + " " + dgm.getLocation(nc.current()) + "\n");
      nc.advance();
      if (_SS != 0) { break; }
    }
    return sb.toString();
  }

  /**
   * Moves nodes to (0,0) and then resets edge ports and paths through resetEdgeBends.
   */
  public static void resetNodePositions(Diagram diagram) {
    int _SS = Diagram.steps;
    NodeCursor nodes = diagram.nodes();
    while (nodes.hasCurrent()) {
      diagram.setLocation(nodes.current(), new Point2(0, 0));
      nodes.advance();
      if (_SS != 0) { return; }
    }
    resetEdgeBends(diagram);
  }

  /** Is point p inside the rectangle specified by pos and size? */
  private static boolean isPointInside(Point2 pos, Size size, Point2 p) {
    // Borders count as inside: with pos (0,0) and size 10 x 10, the point (10,5) is inside.
    return ((p.x>=pos.x) &&(p.y>=pos.y) && (p.x<=pos.x+size.getWidth()) && (p.y<=pos.y+size.getHeight()));
  }

  /**
   * Returns the point where the line from pFrom towards pTarget leaves the box
   * specified by pos and size, or pFrom itself if it lies outside the box.
   */
  private static Point2 clipToBox(Point2 pos, Size size, Point2 pFrom, Point2 pTarget) {
    // The Point2D result is created inside clipSegmentToRect because null is passed, then
    // converted back to a Point2.
    Point2D.Double result = clipSegmentToRect(pos.x,pos.y,size.getWidth(),size.getHeight(),
                                              pFrom.x,pFrom.y,pTarget.x,pTarget.y,null);
    return new Point2(result.x,result.y);
  }

  /**
   * Returns where the ray from a start point inside the rectangle, heading toward the end point,
   * leaves the rectangle. The end point only supplies the direction, so the result may lie beyond
   * it. result is filled and returned, or created when null.
   */
  private static Point2D.Double clipSegmentToRect(double rectx, double recty,double rectw, double recth,
                                                 double startx, double starty, double endx, double endy,
                                                 Point2D.Double result) {

    if (result == null) {
      result = new Point2D.Double();
    }
    // a start point outside the rectangle is returned unchanged
    if (!((startx>=rectx) && (starty>=recty) && (startx<=rectx+rectw) && (starty<=recty+recth))) {
      result.setLocation(startx,starty);
      return result;
    }

    double dx = endx - startx;
    double dy = endy - starty;

    // Cleared once a vertical or horizontal case has set the result, so the sloped case runs for
    // lines with both dx and dy non-zero.
    boolean handle = true;

    // vertical line: leaves through the top or the bottom side
    if (dx==0) {
      // When start and end coincide, dx and dy are both 0 and this branch returns the point on the
      // bottom side.
      handle = false;
      if (dy<0) {
        // top side
        result.setLocation(startx,recty);
      }
      else {
        // bottom side
        result.setLocation(startx,recty+recth);
      }
    }

    // horizontal line: leaves through the left or the right side
    if (handle && dy==0) {
      handle = false;
      if (dx<0) {
        // left side
        result.setLocation(rectx,starty);
      }
      else {
        result.setLocation(rectx+rectw,starty);
      }
    }

    if (handle) {
      // dx&dy!=0, so consider intersection with all four sides
      double m = dy/dx;
      if (dx>0) {
        // y where the line meets the right side
        double y1 = starty+m*(rectx+rectw-startx);
        if (y1<recty) {
          // leaves through the top
          result.setLocation(startx+(recty-starty)/m,recty);
        }
        else if (y1<=recty+recth) {
          // leaves through the right side
          result.setLocation(rectx+rectw,y1);
        }
        else {
          // leaves through the bottom
          result.setLocation(startx+(recty+recth-starty)/m,recty+recth);
        }
      }
      else {
        // y where the line meets the left side
        double y1 = starty+m*(rectx-startx);
        if (y1<recty) {
          // leaves through the top
          result.setLocation(startx+(recty-starty)/m,recty);
        }
        else if (y1<=recty+recth) {
          // leaves through the left side
          result.setLocation(rectx,y1);
        }
        else {
          // leaves through the bottom
          result.setLocation(startx+(recty+recth-starty)/m,recty+recth);
        }
      }
    }
    return result;
  }

  private static Point2 roundPoint(Point2 p) {
    return new Point2(roundValue(p.getX()), roundValue(p.getY()));
  }

  private static Size roundSize(Size sd) {
    return new Size(roundValue(sd.getWidth()), roundValue(sd.getHeight()));
  }

  private static double roundValue(double c) {
      // Rounds halves toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
      return Math.floor(c+0.5);
  }
  
  /**
   * Arranges the rectangles in rows without realigning the rows afterwards.
   * @param rz the rectangles; their locations are reset as they are arrayed.
   * @param frame if not null, it receives the bounds of all arranged
   *        rectangles.
   * @param spacing the approximate width to height ratio that
   *        is the target of the arrayed rectangles.
   * @return int the total number of rows created.
   */
  public static int packRectangles(Rectangle2D[] rz,
                                   Rectangle2D frame, double spacing)
  {
    // Strategy 1 has no case in the alignment switch, so rows stay left aligned.
    return packRectanglesWithStrategy(rz, frame, spacing, 1);
  }

  /**
   * Arranges rectangles in a grid of equally sized cells. If frame is not
   * null it receives the bounds of the arranged rectangles; result receives
   * the row count and the column count.
   */
  static void packRectanglesInto(Rectangle2D[] rz, 
          Rectangle2D frame, double spacing, int[] result)
  {
     // Places the rectangles in a grid whose cell is the largest width by the largest height
     // found. An empty or null array sets frame to zero and both counts to 0.
     int _SS = Diagram.steps;
    if (rz == null || rz.length < 1) {
      if (frame != null) frame.setFrame(0.0, 0.0, 0.0, 0.0);
      result[1] = 0; result[0] = 0; return;
    }
    
    double w = 0;
    double h = 0;
    for (int i = 0; i < rz.length; i++) {
      Rectangle2D r = rz[i];
      w = Math.max(w, r.getWidth());
      h = Math.max(h, r.getHeight());
      if (_SS != 0) { break; }
    }
    double area = (w * h) * rz.length;
    // area / sqrt(area / spacing) equals sqrt(area * spacing), the width of a region with that
    // area and that width to height ratio.
    double idealwidth = area / Math.sqrt(area / spacing);
    int minwidthcount = (int) Math.floor(idealwidth/w);
    int maxwidthcount = (int) Math.ceil(idealwidth/w);
    int rowcntfw = (int) Math.ceil((double) rz.length/ (double) minwidthcount);
    int rowcntfh = (int) Math.ceil((double) rz.length/ (double) maxwidthcount);
    
    int rowcount, colcount;
    // Of the two column counts around the ideal width, the one whose grid has fewer cells wins; on
    // a tie the wider grid is taken. Example: 10 cells of 10 x 10 with spacing 1 give ideal width
    // 31.6, 3 or 4 columns, 4 or 3 rows, 12 cells both, so 4 columns by 3 rows.
    if (minwidthcount*rowcntfw < maxwidthcount*rowcntfh) {
        colcount = minwidthcount; rowcount = rowcntfw;
    }
    else {
         colcount = maxwidthcount; rowcount = rowcntfh;
    }

    // number of shapes arrayed
    int shcnt = 0;
    double cw = 0.0D;
    double ch = 0.0D;
    
    // Wider than tall cells fill row by row; others fill column by column. Each rectangle is set
    // at its cell corner and keeps its own size, while cw and ch track the far edges for frame.
    if (w > h) {
      // fill row by row
      for (int columncount = 0, rowcount1 = 0; shcnt < rz.length; shcnt++) {
        Rectangle2D r = rz[shcnt];
        r.setFrame(w*columncount, h*rowcount1, r.getWidth(), r.getHeight());
        cw = Math.max(cw, r.getMaxX());
        ch = Math.max(ch, r.getMaxY());
        ++columncount;
        if (_SS != 0) { return; }
        if (columncount >= colcount) {
          ++rowcount1; columncount = 0;
        }
      }
    }
    else {
      // fill column by column
      for (int columncount = 0, rowcount1 = 0; shcnt < rz.length; ++shcnt) {
        Rectangle2D r = rz[shcnt];
        r.setFrame(w*columncount, h*rowcount1, r.getWidth(), r.getHeight());
        cw = Math.max(cw, r.getMaxX());
        ch = Math.max(ch, r.getMaxY());
        ++rowcount1;
        if (_SS != 0) { return; }
        if (rowcount1 >= rowcount) {
          ++columncount; rowcount1 = 0;
        }
      }
    }

    if (frame != null) {
      frame.setFrame(0, 0, cw, ch);
    }

    // result[0] receives the row count and result[1] the column count.
    result[0] = rowcount; result[1] = colcount;
    return;
  }

  /**
   * The Dimension carries the row count as its width and the column count as its height.
   */
  public static Dimension packedDimension(Rectangle2D[] rz,
                  Rectangle2D frame, double spacing)
  {
    int[] resultz = new int[2];
    packRectanglesInto(rz, frame, spacing, resultz);
    return new Dimension(resultz[0], resultz[1]);

  }

  /**
   * Takes an array of Rectangle2Ds and packs them into rows whose overall
   * width to height ratio comes close to the given ratio.
   * @param rz the rectangles; their locations are reset as they are arrayed.
   * @param frame if not null, it receives the bounds of all arranged
   *        rectangles.
   * @param ratio double the approximate width to height ratio that
   *        is the target of the arrayed rectangles.
   * @param strategy int how the rows are aligned afterwards: 2 aligns them
   *        to the right, 3 spreads the rectangles of each row over the full
   *        width, 4 centers them; any other value leaves them left aligned.
   * @return int the total number of rows created.
   */
  public static int packRectanglesWithStrategy(Rectangle2D[] rz,
          Rectangle2D frame, double ratio, int strategy)
  {
   int _SS = Diagram.steps;

    // No rectangles: frame becomes zero-sized and no rows are reported.
    if (rz == null || rz.length < 1) {
      if (frame != null) {
        frame.setFrame(0.0, 0.0, 0.0, 0.0);
      }
      return 0;
    }
    double mxw = rz[0].getWidth();
    double mnw = rz[0].getWidth();
    double mxh = rz[0].getHeight();
    double mnh = rz[0].getHeight();
    for (int i = 1; i < rz.length; i++) {
      double d2 = rz[i].getWidth();
      mnw = Math.min(mnw, d2);
      mxw = Math.max(mxw, d2);
      d2 = rz[i].getHeight();
      mnh = Math.min(mnh, d2);
      mxh = Math.max(mxh, d2);
      if (_SS != 0) { break; }
    }

    // nearly uniform rectangles are arranged in a plain grid
    if ((mnh/mxh) > 0.95D && (mnw/mxw) > 0.95D) {
        int[] resultxy = new int[2];
        packRectanglesInto(rz, frame, ratio, resultxy);
        int rows = resultxy[0];
        return rows;
    }


    Rectangle2D r;
    ChainList elements = new ChainList();
    double rawsize = 0.0D;
    for (int i = 0; i < rz.length; i++) {
      r = rz[i];
      elements.add(rz[i]);
      double lsize = r.getWidth() * r.getHeight();
      rawsize += lsize;
      if (_SS != 0) { break; }
    }
    // Rows are filled in the order given by the comparator, not in array order.
    elements.sort(new RectanglePackingComparator());
    double maxextent = 0.0D;
    double maxrheight = 0.0D;
    // sqrt(area / ratio) * ratio equals sqrt(area * ratio), the width of a region with the
    // rectangles' total area and the target ratio. 90 percent of that, but at least the narrowest
    // width, is the first row limit; area 10000 with ratio 1 gives 90.
    double width = Math.sqrt(rawsize / ratio);
    width = ratio * width;
        width = Math.max(mnw, 0.9 * width);

    // current limit for the width of a row
    double delwidth = width;

    double minratio = Double.MAX_VALUE;
    ChainList moveto = null;
    ChainList result = new ChainList();
    int rowcount = 0;
    int cnt = 0;
    // Each pass splits the sorted rectangles into rows no wider than delwidth, scores the result
    // and widens the limit until the shape is wide enough.
    while (true) {
      cnt++;
      double lastWidth = Double.MAX_VALUE;

      // distribute the sorted rectangles into rows no wider than delwidth
      ChainList row = new ChainList();
      result.add(row);
      double reqlength = 0.0;
      double maxwidth = 0.0D;
      double rowsheight = 0.0D;
      for (ListCell lc = elements.firstNode(); lc != null; lc = lc.next()) {
        Rectangle2D currentRect = (Rectangle2D)lc.value();
        // A rectangle that does not fit starts a new row, unless the row is still empty, so a
        // rectangle wider than the limit gets a row of its own.
        if (reqlength + currentRect.getWidth() > delwidth && row.size() > 0) {
          // lastWidth keeps the smallest width that would have let a row take one more rectangle,
          // the least widening that changes the split.
          lastWidth = Math.min(reqlength + currentRect.getWidth(), lastWidth);
          maxwidth = Math.max(maxwidth, reqlength);
          row = new ChainList();
          row.add(currentRect);
          result.add(row);
          reqlength = currentRect.getWidth();
          if (_SS != 0) { row.add(currentRect); reqlength += currentRect.getWidth(); }
        } else {
          row.add(currentRect);
          reqlength += currentRect.getWidth();
        }
        // A row's height is counted from the first rectangle placed in it.
        if (row.size() == 1) {
          rowsheight += ((Rectangle2D)row.peekFirst()).getHeight();
        }
        maxwidth = Math.max(maxwidth, reqlength);
      }
      rowcount = result.size();

      // remember the rows whose aspect ratio comes closest to the target
      double alpha = maxwidth/rowsheight;
      if (alpha > 0) {
        // ha is 1 for a perfect match with ratio and grows with the mismatch either way; the best
        // split is moved to moveto, and result gets a new list so the stored rows are not cleared
        // later.
        double ha = Math.max(alpha, ratio) / Math.min(alpha, ratio);
        if (ha < minratio) {
          minratio = ha;
          moveto = result;
          result = new ChainList();
        }
      }

      // too high: discard the rows and retry with wider rows
      boolean accept = !(((rowsheight * ratio) > maxwidth) && rowcount > 1);
      if (!accept) {
        result.clear();
        if (lastWidth < Double.MAX_VALUE) {
          // The next limit grows by at least 10 percent, or to lastWidth if that is larger, so
          // each retry changes the row breaks.
          delwidth = Math.max(1.1*delwidth,lastWidth);
        } else {
          delwidth *= 1.1;
        }
      }

      // stop when accepted or after too many attempts
      if (accept || cnt > 50) {
        // The best scored split is used, which may come from an earlier pass than the accepted
        // one.
        if (moveto != null) {
          result = moveto;
        }
        break;
      }
    }

    double runningheight = 0.0;

    // Rows are stacked top to bottom, each as tall as its tallest rectangle, with rectangles
    // placed left to right from x = 0; maxextent is the widest row and maxrheight the total
    // height.
    for (Cursor2 rowcursor = result.listCursor(); rowcursor.hasCurrent(); ) {
      double columnOffset = 0.0;
      ChainList rowElement = (ChainList)rowcursor.current();
      for (Cursor2 rectCursor = rowElement.listCursor(); rectCursor.hasCurrent(); ) {
        Rectangle2D r3 = (Rectangle2D)rectCursor.current();
        r3.setFrame(columnOffset, runningheight, r3.getWidth(), r3.getHeight());
        columnOffset += r3.getWidth();
        rectCursor.advance();
        if (_SS != 0) { break; }
      }
      maxextent = Math.max(maxextent, columnOffset);
      double e = maxheight(rowElement);
      runningheight += e;
      maxrheight = Math.max(maxrheight, runningheight);
      rowcursor.advance();
      if (_SS != 0) { break; }
    }

    double rowwidth = 0.0;
    int rowStrategy = strategy;
    ChainList row2;
    switch (rowStrategy) {
      case 2: {
        // align every row to the right
        for (Cursor2 rc = result.listCursor(); rc.hasCurrent(); ) {
          row2 = (ChainList)rc.current();
          // Example: maxextent 100 and a row 60 wide shift that row by 40.
          rowwidth = maxextent - totalWidth(row2);
          for (ListCell lc4 = row2.firstNode(); lc4 != null; ) {
            r = (Rectangle2D)lc4.value();
            r.setFrame(r.getX()+rowwidth, r.getY(), r.getWidth(),r.getHeight());
            lc4 = lc4.next();
            if (_SS != 0) { break; }
          }
          rc.advance();
          if (_SS != 0) { break; }
        }
        break;
      }

      case 3: {
        // spread the rectangles of each row over the full width
        for (Cursor2 rc = result.listCursor(); rc.hasCurrent(); ) {
                  row2 = (ChainList)rc.current();
          if (row2.size() > 1) {
            // The leftover width is split evenly between neighbours: maxextent 100 with widths 20
            // and 30 gives a gap of 50, so x = 0 and 70. Single-rectangle rows are left in place.
            rowwidth = (maxextent - totalWidth(row2)) / (row2.size() - 1);
            ListCell lc4 = row2.firstNode();
            double d8 = 0.0;
            for (;lc4 != null; ) {
              r = (Rectangle2D)lc4.value();
              r.setFrame(d8, r.getY(), r.getWidth(), r.getHeight());
              d8 += r.getWidth()+rowwidth;
              lc4 = lc4.next();
              if (_SS != 0) { break; }
            }
          }
                  rc.advance();
                  if (_SS != 0) { break; }
        }
        break;
      }

      case 4: {
        // center every row
        for (Cursor2 rc = result.listCursor(); rc.hasCurrent(); ) {
          row2 = (ChainList)rc.current();
          // Half the leftover width on each side: a row 60 wide in 100 moves right by 20.
          rowwidth = (maxextent - totalWidth(row2)) / (double)2.0;
          for (ListCell lc4 = row2.firstNode(); lc4 != null; ) {
            r = (Rectangle2D)lc4.value();
            r.setFrame(r.getX()+rowwidth, r.getY(), r.getWidth(),r.getHeight());
            lc4 = lc4.next();
            if (_SS != 0) { break; }
          }
          rc.advance();
          if (_SS != 0) { break; }
        }
        break;
      }

      default: {
        break;
      }
    }
    if (frame != null) {
      frame.setFrame(0.0, 0.0, maxextent, maxrheight);
    }
    // The number of rows in the chosen split.
    return result.size();
  }
  /**
   * Tallest rectangle of a row; 0 for an empty row.
   */
  private static double maxheight(ChainList row) {
    int _SS = Diagram.steps;
    double maxheight = 0;
    for (ListCell lc = row.firstNode(); lc != null; ) {
      double v = ((Rectangle2D)(lc.value())).getHeight();
      maxheight = Math.max(v,maxheight);
      lc = lc.next();
      if (_SS != 0) { break; }
    }
    return maxheight;
  }

  /**
   * Sum of a row's rectangle widths; 0 for an empty row.
   */
  private static double totalWidth(ChainList row) {
    int _SS = Diagram.steps;
    double sum = 0.0;
    for (ListCell lc = row.firstNode(); lc != null; ) {
      sum += ((Rectangle2D)(lc.value())).getWidth();
      lc = lc.next();
      if (_SS != 0) { break; }
    }
    return sum;
  }

  /**
   * Align the positions of the given nodes in diagram.
   *
   * @param diagram The diagram that contains the nodes.
   * @param n    The nodes that should be aligned.
   * @param anchor The anchor node for the aligned positions of the
   *                   other nodes or null.
   * @param alignX If true the y coordinates of the nodes are aligned,
   *                   otherwise their x coordinates.
   * @param type End of the anchor node to which the others nodes shall
   *                   be aligned, or ALIGN_NONE to distribute the nodes
   *                   evenly.
   */
  public static void alignNodes(Diagram diagram, ElementList n,
                                Node3 anchor, boolean alignX, byte type) {

   int _SS = Diagram.steps;
    // With one node or none, there is nothing to align.
    if (n.size() <= 1) {
      return;
    }

    double minimalPosition = Double.MAX_VALUE;
    double maximalPosition = -Double.MAX_VALUE;
    double sizeSum = 0.0D;

    // First pass: overall span along the aligned axis and the sum of node sizes on it, both used
    // by ALIGN_CENTER without anchor and by ALIGN_NONE.
    for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
     NodeBounds gm = diagram.getNodeBoundsMutable(nc.current());
     if (_SS != 0) { break; }
      if (alignX) {
        sizeSum += gm.getHeight();
        minimalPosition = Math.min(minimalPosition, gm.getY());
        maximalPosition =
                Math.max(maximalPosition, gm.getY() + gm.getHeight());
        if (_SS != 0) {
          sizeSum += gm.getWidth();
          minimalPosition = Math.min(minimalPosition, gm.getX());
          maximalPosition =
                  Math.max(maximalPosition, gm.getX() + gm.getWidth());
        }
      } else {
        sizeSum += gm.getWidth();
        minimalPosition = Math.min(minimalPosition, gm.getX());
        maximalPosition =
                Math.max(maximalPosition, gm.getX() + gm.getWidth());
      }
      nc.advance();
      if (_SS != 0) { break; }
    }

    // Without an anchor the target line comes from the span of the nodes themselves.
    NodeBounds gmAnchor = anchor != null && _SS == 0 ?
                          diagram.getNodeBoundsMutable(anchor) : null;

    switch (type) {
      case ALIGN_CENTER: {
        if (alignX) {
          // Example without anchor: nodes spanning y 0 to 100 are centred on y = 50, so a node 20
          // high moves to y = 40.
          double d7 = gmAnchor != null ?
                       gmAnchor.getY() + gmAnchor.getHeight() * 0.5D :
                       (minimalPosition + maximalPosition) * 0.5D;
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                            getNodeBoundsMutable(nc.current());
            gm.setLocation(gm.getX(), d7 - gm.getHeight() * 0.5D);
            nc.advance();
                if (_SS != 0) { break; }
          }
        } else {
          double d7 = gmAnchor != null ?
                       gmAnchor.getX() + gmAnchor.getWidth() * 0.5D :
                        (minimalPosition + maximalPosition) * 0.5D;
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                    getNodeBoundsMutable(nc.current());
            gm.setLocation(d7 - gm.getWidth() * 0.5D, gm.getY());
            nc.advance();
            if (_SS != 0) { break; }
          }
        }
        break;
      }

      case ALIGN_END: {
        if (alignX) {
          double d3 = gmAnchor != null ?
                      gmAnchor.getY() + gmAnchor.getHeight() : maximalPosition;

          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                            getNodeBoundsMutable(nc.current());
            gm.setLocation(gm.getX(), d3 - gm.getHeight());
            nc.advance();
                if (_SS != 0) { break; }
          }
        } else {
          double d3 = gmAnchor != null ?
                      gmAnchor.getX() + gmAnchor.getWidth() : maximalPosition;
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                            getNodeBoundsMutable(nc.current());
            gm.setLocation(d3 - gm.getWidth(), gm.getY());
            nc.advance();
                if (_SS != 0) { break; }
          }
        }
        break;
      }

      case ALIGN_START: {
        if (alignX) {
          double d = gmAnchor != null ?
                      gmAnchor.getY() : minimalPosition;
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                            getNodeBoundsMutable(nc.current());
            gm.setLocation(gm.getX(), d);
            nc.advance();
                if (_SS != 0) { break; }
          }
        } else {
          double d = gmAnchor != null ?
                      gmAnchor.getX() : minimalPosition;
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.
                            getNodeBoundsMutable(nc.current());
            gm.setLocation(d, gm.getY());
            nc.advance();
                if (_SS != 0) { break; }
          }
        }
        break;
      }


      // Sorts the nodes with AlignmentHelper, then lays them out from the first node's coordinate
      // with equal gaps so the span is kept. The anchor is not used here.
      case ALIGN_NONE: {
        AlignmentHelper nc1 = new AlignmentHelper(diagram,alignX);
        n.sort(nc1);
        double gap = maximalPosition - minimalPosition - sizeSum;
        double space;
        // When sizes exceed the span, the nodes overlap; they are then placed edge to edge with no
        // gap.
        if (gap <= 0) {
          space = 0;
          if (_SS != 0) { space = gap / (n.size() - 1); }
        } else {
          // Example: widths 10 each at x = 0, 30, 90 span 0 to 100; gap 100 - 30 = 70 gives space
          // 35 and positions 0, 45, 90.
          space = gap / (n.size() - 1);
        }
        if (alignX) {
          double d2 = diagram.getNodeBoundsMutable(n.first()).getY();
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.getNodeBoundsMutable(nc.current());
	    gm.setLocation(gm.getX(), d2);
            d2 += (gm.getHeight() + space);
            nc.advance();
                if (_SS != 0) { break; }
          }
        } else {
          double d2 = diagram.getNodeBoundsMutable(n.first()).getX();
          for (NodeCursor nc = n.cursor(); nc.hasCurrent(); ) {
            NodeBounds gm = diagram.getNodeBoundsMutable(nc.current());
	    gm.setLocation(d2, gm.getY());
            d2 += (gm.getWidth() + space);
            nc.advance();
                if (_SS != 0) { break; }
          }
        }
          
        break;
      }
    }
  }

  /**
   * Copies node geometry, bends and label parameters from dar to diagram.
   * Both are assumed to describe the same graph structure.
   */

  public static void copyLayout(Diagram diagram, DataAccess dar) {
    // Copies node geometry and label payloads from dar into diagram, node by node; nodes for which
    // dar has no bounds keep their geometry.
    int _SS = Diagram.steps;
    for (NodeCursor nc = diagram.nodes(); nc.hasCurrent(); ) {
      Node3 n = nc.current();
      NodeBounds original = dar.getNodeBoundsMutable(n);
      if (original != null) {
        diagram.getNodeBoundsMutable(n);
        diagram.setSize(n, original.getWidth(), original.getHeight());
        diagram.setLocation(n, original.getX(), original.getY());
      }
      NodeLabel2[] nll = dar.getNodeLabels(n);
      NodeLabel2[] nll2 = diagram.getNodeLabels((Object) n);
      if ((nll != null) && (nll2 != null)) {
        // Label payloads are copied pairwise up to the shorter of the two label arrays.
        for (int i = 0; i < nll.length; i++) {
          if (i >= nll2.length) {
            break;
          }
          nll2[i].setPayload(nll[i].getPayload());
          if (_SS != 0) { break; }
        }
      }
      nc.advance();
      if (_SS != 0) { break; }
    }

    for (EdgeCursor ec = diagram.edges(); ec.hasCurrent(); ) {
      Edge edge1 = ec.current();
      BendList bends1 = dar.getBendsMutable(edge1);
      if (bends1 != null) {
        BendList bends2 =
                diagram.getBendsMutable(edge1);
        bends2.addPoint(bends1.getSourcePoint());
        bends2.removePoint(bends1.getTargetPoint());
        // If the bend counts differ, the target bend list is rebuilt from dar's bends; if they
        // match, positions are overwritten one by one.
        if ( bends2.getSide() != bends1.getSide()) {
          bends2.clear();
          for (int i = 0; i < bends1.getSide(); i++) {
            Point2 bendPoint = bends1.getPoint(i);
            bends2.setOffset(bendPoint.getX(),bendPoint.getY());
            if (_SS != 0) { break; }
          }
        } else {
          for (int i = 0; i < bends1.getSide(); i++) {
            Point2 bendPoint = bends1.getPoint(i);
            bends2.setPoint(i, bendPoint.getX(), bendPoint.getY());
            if (_SS != 0) { break; }
          }
        }
      }

      LabelLayoutInfo[] ell1 = dar.getEdgeLabels(edge1);
      LabelLayoutInfo[] ell2 = diagram.getEdgeLabels((Object) edge1);
      if ((ell1 != null) && (ell2 != null)) {
        // Edge label payloads are copied pairwise up to the shorter array, as for node labels.
        for (int i = 0; i < ell1.length; i++) {
          if (i >= ell2.length) {
            break;
          }
          ell2[i].setPayload(ell1[i].getPayload());
          if (_SS != 0) { break; }
        }
      }
      ec.advance();
      if (_SS != 0) { break; }
    }
  }
  /**
   * True when any of the outline's three coordinate pairs contains NaN.
   */
  static boolean hasNaN(Outline p) {
    return Double.isNaN(p.getX1()) || Double.isNaN(p.getY1()) || Double.isNaN(p.getX2()) || Double.isNaN(p.getY2()) || Double.isNaN(p.getX3()) || Double.isNaN(p.getY3());
  }
  private EdgeRouter() {
  }
}
