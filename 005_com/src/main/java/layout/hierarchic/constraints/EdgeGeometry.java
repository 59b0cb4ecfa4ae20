package layout.hierarchic.constraints;

import app.geom.Point2;
import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.layout.DecodeContext;
import app.layout.FrameFlags;
import app.layout.NodeMargins;

/**
 * Abstraction for the geometry of edges
 */
class EdgeGeometry {
  /**
   * Gap used when a type 0 node carries no NodeSize.
   */
  private static final double DEFAULT_GAP = 10;
  
  /**
   * Compute the geometric extent of a node
   * @param v the layout node
   * @param host the layout graph
   * @param left whether to consider in-edges and north side ports
   * instead of out-edges and south side ports
   * @param lookup the node data lookup
   * @param update whether to take the minimum instead of the maximum
   * @return the geometric extent in the given direction
   */
  static double computeExtent(final Node2 v,
    final DecodeContext host, 
    final boolean left,
    final ElementLookup lookup,
    final boolean update) {
    // res starts at 0, so the node's origin always takes part. With max, x values 5 and -3 give 5.
    // With min they give -3, and all-positive values give 0.
    final boolean flag = Options.FLAG;
    double res = 0.0;
    //check for port constrained edges
    for (Cell c = lookup.getNodeData(v).firstEdgeCell(); c != null;) {
      if (flag) {
        break;
      }
      final Edge e = (Edge) c.getInfo();
      final Node2 src = e.source();
      final boolean atSource = (src == v);
      final Point2 coords = atSource ?
              host.getSourcePoint(e) : host.getTargetPoint(e);
      final NodeLayout nld = lookup.getEdgeData(e);
      final FrameFlags constraint = atSource ?
        nld.getSourceConstraint() : nld.getTargetConstraint();
      final boolean isFixed = (constraint != null) &&
        (constraint.isNorth() || constraint.isSouth());
      // An explicit north or south constraint decides the side. Without one, a negative y offset
      // counts as the left side.
      if ((isFixed && 
        ((constraint.isNorth() && left) ||
         (constraint.isSouth() && !left))) ||
        (!isFixed && ((coords.getY() < 0) == left))) {
        res = update ? Math.min(res, coords.getX()) :
          Math.max(res, coords.getX());
      }
      c = c.succ();
      if (flag) {
        break;
      }
    }
    // These edges count whatever their constraints, using their end at v.
    for (EdgeCursor ec =
      left ? v.inEdges() : v.outEdges();
         ec.ok();) {
      final double coord = left ? 
        host.getTargetPoint(ec.edge()).getX() :
        host.getSourcePoint(ec.edge()).getX();
      res = update ? Math.min(res, coord) : Math.max(res, coord);
      ec.next();
      if (flag) {
        break;
      }
    }
    return res;
  }

  /**
   * Whether two vertices can be assigned to the same slot.
   * @param hsp the layout graph
   * @param lookup the node data lookup
   * @param v object to check
   * @param w object to check
   * @param direction whether normal nodes may share a slot, too
   * @param provider the gap provider
   * @return <code>boolean</code> Whether both object can be
   * assigned to the same slot
   */
  static boolean canOverlap(final DecodeContext hsp,
                             final ElementLookup lookup,
                             final Node2 v, final Node2 w,
                             final boolean direction, final GapProvider provider) {
    if ((v == null) || (w == null)) {
      return false;
    }
    // Both nodes must qualify for a shared slot, and their x intervals must also stay apart.
    final boolean overlap1 = GapProvider.canShareSlot(v) ||
      (direction && isSingleNode(v, lookup));
    final boolean overlap2 = GapProvider.canShareSlot(w) ||
      (direction && isSingleNode(w, lookup));
    return overlap1 && overlap2 &&
      !overlaps(hsp, lookup, v, w, provider);
  }

  /**
   * Whether x intervals of both arguments overlap.
   * @param v object to check
   * @param w object to check
   * @param lookup the node data lookup
   * @param provider the gap provider
   * @return <code>boolean</code> Whether the x intervals overlap
   */
  private static boolean overlaps(final DecodeContext hsp,
                                 final ElementLookup lookup,
                                 final Node2 v, final Node2 w, final GapProvider provider) {
    if ((v == null) || (w == null)) {
      return false;
    }
    final double gap = gapBetween(v, w, lookup, provider);
    final NodeMargins bv = getBounds(v, lookup);
    final NodeMargins bw = getBounds(w, lookup);
    // The gap widens only v's interval, on both sides. The intervals are half-open, so touching
    // ends do not overlap. Example: v at 0 with width 10 and gap 5 spans [-5, 15), so w at 15
    // fits.
    final double minX1 = hsp.getX(v) - bv.left - gap;
    final double minX2 = hsp.getX(w) - bw.left;
    final double maxX1 = hsp.getX(v) + hsp.getWidth(v) + bv.right + gap;
    final double maxX2 = hsp.getX(w) + hsp.getWidth(w) + bw.right;
    return ((minX1 <= minX2) && (minX2 < maxX1)) ||
        ((minX2 <= minX1) && (minX1 < maxX2));
  }

  /**
   * Compute the bounds of a given node.
   * @return the node's bounds
   */
  private static NodeMargins getBounds(final Node2 v,
                                        final ElementLookup context) {
    return ((Options.LayoutNode) context.getNodeData(v)).getMargins();
  }

  /**
   * Compute the gap for the given nodes.
   * @param v first node
   * @param w second node
   * @param lookup the node lookup to use
   * @param provider the gap provider to use
   * @return the gap between v and w
   */
  private static double gapBetween(final Node2 v, final Node2 w,
                                   final ElementLookup lookup, final GapProvider provider) {
    final NodeData ldv =
      lookup.getNodeData(v);
    final NodeData ldw =
      lookup.getNodeData(w);
    // Type 0 nodes set the gap, and two of them take the larger distance. Otherwise the provider's
    // gap is used, or 0 without a provider.
    if ((ldv.getType() == 0) &&
      (ldw.getType() == 0)) {
      return Math.max(valueOrDefault(ldv.getNodeSize()),
          valueOrDefault(ldw.getNodeSize()));
    }
    if (ldv.getType() == 0) {
      return valueOrDefault(ldv.getNodeSize());
    }
    if (ldw.getType() == 0) {
      return valueOrDefault(ldw.getNodeSize());
    }
    return provider == null ? 0 : provider.getGap();
  }

  /**
   * Whether a given object is a single node.
   */
  private static boolean isSingleNode(final Node2 v,
                                         final ElementLookup context) {
    final NodeData info =
      context.getNodeData(v);
    // A node without node data is not single.
    return (info != null) && (info.getType() == 0);
  }

  private static double valueOrDefault(final NodeSize dim) {
    return dim == null ? DEFAULT_GAP : dim.getDistance();
  }
}
