package app.bus.router;

import app.linked.Edge;
import app.linked.Node3;
import java.util.Comparator;

/**
 * Implements strategy for <code>java.util.Comparator</code> interface
 * to enable sorting of edges based on the position of the node reached
 * from the specified <code>Node</code>.
 */
final class CellComparator implements Comparator {

  /**
   * The constructor.
   * @param node  1th given node
   * @param target  2th given node
   * @param painter a painter
   */
  CellComparator(OrthogonalEdgeRouter owner,final Node3 node, final Node3 target, final Painter painter)
  {
    super();
    this.owner = owner;
    key = node;
    targetKey = target;
    grid = painter;
  }

  /**
   * Compares the first edge to the second edge by the center of the painter
   * of their end node, or by a span from the layouter if there is no painter.
   */
  public int compare(final Object object1, final Object object2)
  {
    final boolean skipProvided=OrthogonalEdgeRouter.DEBUG;
    final Edge e = (Edge)object1;
    final Edge f = (Edge)object2;

    final Node3 n = e.endpointOf(this.key);
    final Node3 m = f.endpointOf(this.key);

    final Painter p1 = (Painter)OrthogonalEdgeRouter.getPainters(this.owner).get(n);
    final Painter p2 = (Painter)OrthogonalEdgeRouter.getPainters(this.owner).get(m);

    double c = 0;
    double d = 0;

    // Without a painter the end node is measured by a span from the layouter, preferred when the
    // grid painter uses preferred sizes and minimal otherwise.
    if (p1 == null) {
      // An end node equal to the target key is measured on the source node; any other end node is
      // measured on the target node.
      final Node3 a = (n == this.targetKey) ? OrthogonalEdgeRouter.getSourceNode(this.owner) : 
        OrthogonalEdgeRouter.getTargetNode(this.owner);
      c = (this.grid.usesPreferred()) ? OrthogonalEdgeRouter.getLayouter(this.owner).preferredSpan(a) : 
        OrthogonalEdgeRouter.getLayouter(this.owner).minimalSpan(a);

      if (skipProvided) {
        c = 0.5 * (p1.minCoord() + p1.maxCoord());
      }
    }
    else {
      // The center of minCoord 10 and maxCoord 30 is 20.
      c = 0.5 * (p1.minCoord() + p1.maxCoord());
    }
      
    if (p2 == null) {
      final Node3 b = (m == this.targetKey) ? OrthogonalEdgeRouter.getSourceNode(this.owner) : 
      OrthogonalEdgeRouter.getTargetNode(this.owner);
      d = (this.grid.usesPreferred()) ? OrthogonalEdgeRouter.getLayouter(this.owner).preferredSpan(b) : 
        OrthogonalEdgeRouter.getLayouter(this.owner).minimalSpan(b);
      if (skipProvided) {
        d = 0.5 * (p2.minCoord() + p2.maxCoord());
      }
    }
    else {
      d = 0.5 * (p2.minCoord() + p2.maxCoord());
    }
      
    // Equal values return 0, so a stable sort keeps such edges in their given order.
    final int ret = (c > d) ? 1 : ((c < d) ? -1 : 0);
    return ret;
  }
  private final Node3 key;
  private final Node3 targetKey;
  private final Painter grid;
  private final OrthogonalEdgeRouter owner;
}
