/*
 * Centers a node over the span covered by the bounds of its edge targets, measured in the inverse
 * of the node's transform.
 */
package app.layout2;

import app.layout.NodeData;
import app.linked.Edge;
import app.linked.Node3;
import java.awt.geom.Rectangle2D;
import java.util.List;

class CenterAlignment extends Alignment
{
  /**
   *  Centers the node on the span covered by the bounds of its children,
   *  taken in the inverse of the node's transform.
   */
  @Override
  protected void alignInBounds(LayoutNode root, List children, Rectangle2D bounds,
                               double spacing)
  {
    LayoutNode parent = root;
    Matrix m = parent.getTransform();
    Node3 node = parent.getNodeInfo().getNode();
    NodeData data = (NodeData) node.getData();
    // Starting at the extremes lets the first child set both ends; with no edges, (min + max) / 2
    // comes out as 0.
    double min = Double.MAX_VALUE, max = - Double.MAX_VALUE;
    for(Edge ne = node.firstEdge(); ne != null; ne = ne.nextEdge())
    {
      Node3 child = ne.getTarget();

      LayoutEdgeBounds eb =
              new LayoutEdgeBounds(Matrix.inverseOf(m), data.getBounds(child));
      double minan = eb.getStart();
      double lane = eb.getLength();
      if(minan < min)
        min = minan;
      if(minan + lane > max)
        max = minan + lane;
    }

    // Example: child spans starting at 0 with length 10 and at 20 with length 10 give min 0, max
    // 30 and centre 15; a width of 6 then yields v = 12.
    double edgesPos = (min + max) / 2.0;
    double w = root.getWidth();
    double v = edgesPos - w / 2.0;
    root.setX(- root.getX() + v);
  }
}
