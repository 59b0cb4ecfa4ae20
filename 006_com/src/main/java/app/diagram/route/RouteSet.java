/*
 * Holds routing nodes, edges and FilteredTree routes that share one Flags object. assignIndices
 * numbers the routes in list order and writes each number as the group of every node whose graphic
 * belongs to that route. refreshRoutes empties flags.workGraph and refills it from the stored
 * nodes, then the stored edges.
 */
package app.diagram.route;

import app.diagram.Graphic;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

class RouteSet {
  public RouteSet(Flags flags) {
    this.flags = flags;
    this.nodes = new ElementList();
    this.edges = new EdgeList();
    this.routes = new ChainList();
  }

  public void addNode(Node3 node) {
    nodes.add(node);
  }

  public void addEdge(Edge edge) {
    edges.add(edge);
  }

  /**
   * This overload adds a route tree to routes, not a node to nodes.
   */
  public void addNode(FilteredTree tree) {
    routes.add(tree);
  }

  public String toString() {
    FilteredTree[] trees;
    StringBuffer buffer;

    trees = getRoutes();
    buffer = new StringBuffer();

    for (int index = 0; index < trees.length; ++index) {
      buffer = buffer.append(trees[index].toString() + "\n");
    }

    return buffer.toString();
  }

  /**
   * The array is sized from routes.size() and filled in cursor order, so getRoutes and toString
   * list routes in insertion order.
   */
  public FilteredTree[] getRoutes() {
    Cursor2 cursor;
    FilteredTree[] array;
    int index;

    array = new FilteredTree[routes.size()];
    index = 0;

    cursor = routes.newCursor();

    while (cursor.hasCurrent()) {
      array[index++] = (FilteredTree) cursor.current();
      cursor.advance();
    }

    return array;
  }


  /**
   * The first route's nodes get group 0, the second route's group 1, and so on; each graphic is
   * mapped to its node through flags.graphicToNode.
   */
  public void assignIndices() {
    int index;
    Cursor2 chainCursor;
    Cursor2 nodeCursor;

    index = 0;
    chainCursor = routes.newCursor();

    while (chainCursor.hasCurrent()) {
      nodeCursor = ((FilteredTree) chainCursor.current()).getGraphics().newCursor();

      while (nodeCursor.hasCurrent()) {
        Graphic graphic;
        Node3 node;

        graphic = (Graphic) nodeCursor.current();
        node = (Node3) flags.graphicToNode.get(graphic);

        flags.nodeGroup.setGroup(node, index);

        nodeCursor.advance();
      }

      ++index;
      chainCursor.advance();
    }
  }

  /**
   * Every current workGraph node is removed first, so the graph ends up holding only what this set
   * stored; nodes are added back before the edges that connect them.
   */
  public void refreshRoutes() {
    NodeCursor nodeCursor;

    nodeCursor = flags.workGraph.nodeCursor();

    while (nodeCursor.hasCurrent()) {
      flags.workGraph.removeNode(nodeCursor.current());
      nodeCursor.advance();
    }

    nodeCursor = nodes.cursor();

    while (nodeCursor.hasCurrent()) {
      flags.workGraph.addNode(nodeCursor.current());
      nodeCursor.advance();
    }

    EdgeCursor edgeCursor;

    edgeCursor = edges.cursor();

    while (edgeCursor.hasCurrent()) {
      flags.workGraph.addEdge(edgeCursor.current());
      edgeCursor.advance();
    }
  }

  private ElementList nodes;
  private EdgeList edges;
  private ChainList routes;
  private final Flags flags;
}
