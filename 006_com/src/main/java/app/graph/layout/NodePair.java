/*
 * Records two nodes and tests how near their layout bounds are, reading those bounds from the
 * owning layout on each call.
 */
package app.graph.layout;

import app.geom.Box2;
import app.linked.Node3;

class NodePair {

  Node3 from;
  Node3 to;

  private final RadialLayout2 graph;

  NodePair(final RadialLayout2 graph,
           final Node3 from,
           final Node3 to) {
    this.graph = graph;
    this.from = from;
    this.to = to;
  }

  /**
   * A positive limit needs a strictly smaller distance, so equal fails; zero or negative uses a
   * plain overlap test.
   */
  boolean withinDistance(final double maxDistance) {
    if (maxDistance > 0) {
      final double d =
        BoundsUtil.distance(graph.layoutGraph.getBounds(this.from),
                            graph.layoutGraph.getBounds(this.to));
      return (d < maxDistance);
    } else {
      return
        Box2.intersects(graph.layoutGraph.getBounds(this.from),
                        graph.layoutGraph.getBounds(this.to));
    }
  }

}
