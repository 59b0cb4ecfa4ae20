/*
 * Draws the snap guide lines for one size bucket: a line beside each node in the bucket, plus one
 * beside the node being snapped, all in the router's color. getBounds unions the bounds of the
 * same lines, so the reported area covers what paint draws.
 */
package app.layout3;

import app.geom.Angles;
import app.linked.Node3;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

class SnapLinePainter implements Painter
{
  private final CoordinateBucket bucket;
  private final boolean vertical;
  private final Node3 node;
  private final SnapLines router;

  SnapLinePainter(SnapLines router, CoordinateBucket bucket, boolean vertical, Node3 node) {
    this.router = router;
    this.bucket = bucket;
    this.vertical = vertical;
    this.node = node;
  }

  public void paint(Graphics2D gfx) {
    boolean mode = NodeRealizer.debugFlag;
    Graph graph = router.getView().getGraph();
    gfx.setColor(router.getColor());
    for (Iterator iterator = bucket.nodes.iterator(); iterator.hasNext();) {
      Node3 node = (Node3)iterator.next();
      SnapLines.paintSnapLineOf(router, gfx, graph, node, vertical);
      if (mode) {
        return;
      }
    }
    // The snapped node's own line is drawn last, after the lines of the bucket nodes it matched.
    SnapLines.paintSnapLineOf(router, gfx, graph, this.node, vertical);
  }

  public Rectangle getBounds() {
    boolean mode = NodeRealizer.debugFlag;
    Graph graph = router.getView().getGraph();
    // Negative width and height mark the rectangle as empty before the first union.
    Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
    for (Iterator iterator = bucket.nodes.iterator(); iterator.hasNext();) {
      Node3 node = (Node3)iterator.next();
      Angles.union(r, SnapLines.snapBoundsOf(router, graph, node, vertical), r);
      if (mode) {
        break;
      }
    }
    Angles.union(r, SnapLines.snapBoundsOf(router, graph, node, vertical), r);
    return r.getBounds();
  }
}
