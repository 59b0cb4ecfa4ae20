/*
 * Turns every pair passed to visit into a NodePair bound to the given layout and appends it to a
 * list, in visit order.
 */
package app.graph.layout;

import app.geom.Visitor;
import app.linked.ChainList;

class PairCollector implements Visitor {

  private ChainList pairs;
  private final RadialLayout2 graph;

  PairCollector(final RadialLayout2 graph) {
    this.graph = graph;
    this.pairs = new ChainList();
  }

  public ChainList getPairs() {
    return this.pairs;
  }

  /**
   * Both arguments must be NodeMeasure instances, or the cast throws ClassCastException.
   */
  public void visit(final Object from, final Object to) {
    final NodeMeasure fromNodeMeasure = (NodeMeasure) from;
    final NodeMeasure toNodeMeasure = (NodeMeasure) to;

    this.pairs.add(
      new NodePair(graph, fromNodeMeasure.getNode(), toNodeMeasure.getNode()));
  }

}
