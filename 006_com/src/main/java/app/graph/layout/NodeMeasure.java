/*
 * Holds a graph node with a box as an Item; PairCollector casts visited items back to this type to
 * read the node.
 */
package app.graph.layout;

import app.geom.Box2;
import app.geom.Item;
import app.linked.Node3;

class NodeMeasure implements Item {

  private Node3 node;
  private Box2 measure;

  NodeMeasure(final Node3 node, final Box2 measure) {
    this.node = node;
    this.measure = measure;
  }

  public Node3 getNode() {
    return this.node;
  }

  public Box2 getMeasure() {
    return this.measure;
  }

}
