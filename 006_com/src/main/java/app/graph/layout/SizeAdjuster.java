/*
 * Sets each layout node's radius to the larger of its width and height, so force steps see the
 * node's current size; a 30 by 50 node gets radius 50.
 */
package app.graph.layout;

import app.layout.LayoutGraph;
import layout.force.ForceDirectedLayouter;
import layout.force.ForceUpdater;
import layout.force.LayoutContext;
import layout.force.LayoutNode;
import app.linked.Node3;
import app.linked.NodeCursor;

class SizeAdjuster implements ForceUpdater {

  public void apply(final LayoutContext context,
                    final ForceDirectedLayouter layouter) {
    // Read once per call; when it is nonzero, the loop ends after the first node.
    int break_ = CircularLayouter.stopFlag;

    // sync node radii with actual bounds maximum dimension
    final LayoutGraph graph = layouter.getGraph();
    final NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      final Node3 node = nc.node();

      final LayoutNode ln = layouter.getLayoutNode(node);
      final double r =
        Math.max(graph.getWidth(node),
                 graph.getHeight(node));
      ln.setRadius(r);

      nc.next();

      if (break_ != 0) {
        break;
      }
    }
  }

}
