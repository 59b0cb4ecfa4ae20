package layout.hierarchic;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * Removes parallel edges from a graph and remembers them.
 */
public class ParallelEdgeMerger {

  // edges removed from the graph
  private EdgeList removedEdges = new EdgeList();

  // maps each kept edge to the list of its removed parallel edges
  private EdgeMap parallelEdges;

  private Graph graph;

  /**
   * Removes all but one edge between each pair of nodes.
   *
   * @param graph the graph
   */
  public void removeParallelEdges(Graph graph) {
    this.graph = graph;
    parallelEdges = this.graph.y();
    // maps each neighbour of the current node to the first edge leading to it
    TypedStore firstEdges = this.graph.x();
    NodeCursor nodeCursor = this.graph.r();
    while (nodeCursor.d()) {
      Node3 node = nodeCursor.k();
      EdgeCursor edgeCursor = node.j();
      Edge firstEdge;
      while (edgeCursor.d()) {
        Edge edge = edgeCursor.h();
        Node3 opposite = edge.a(node);
        firstEdge = (Edge) firstEdges.c(opposite);
        // The node is met again from the other endpoint with the same kept edge; that edge must
        // not count as its own parallel copy.
        if (firstEdge != edge) {
          if (firstEdge == null) {
            firstEdges.a(opposite, edge);
          } else {
            if (parallelEdges.c(firstEdge) == null) {
              parallelEdges.a(firstEdge, new EdgeList());
            }
            ((EdgeList) parallelEdges.c(firstEdge)).add(edge);
            // Each removed edge is recorded both under its kept edge and in removedEdges, so
            // addRemovedEdges can return them later.
            removedEdges.c(edge);
            this.graph.f(edge);
          }
        }
        edgeCursor.b();
      }
      // reset the entries of the neighbours of this node
      edgeCursor = node.j();
      while (edgeCursor.d()) {
        firstEdge = edgeCursor.h();
        firstEdges.a(firstEdge.a(node), null);
        edgeCursor.b();
      }
      nodeCursor.b();
    }
    this.graph.a(firstEdges);
  }

  /**
   * Adds all removed edges to the given list.
   *
   * @param context the context
   * @param edges list receiving the removed edges
   */
  public void addRemovedEdges(AlgorithmContext context, EdgeList edges) {
    EdgeCursor edgeCursor = removedEdges.a();
    while (edgeCursor.d()) {
      edges.add(edgeCursor.h());
      edgeCursor.b();
    }
  }

  /**
   * Releases the map of parallel edges.
   */
  public void dispose() {
    // Requires removeParallelEdges to have run first, since graph and parallelEdges are set only
    // there.
    graph.a(parallelEdges);
  }
}
