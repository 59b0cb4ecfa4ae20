/*
 * For each marked node, walks the node's cyclic edge order and records consecutive neighbours,
 * then joins those neighbours with marked edges. collectTriples must run first, because it fills
 * the shared triples list that insertTriangleEdges reads from its last entry back to its first.
 * Both phases sort edges into augment edges, counted as top, and all other edges, counted as
 * bottom, and they also use the ArcState directions. Nothing clears the triples list, so calling
 * collectTriples again appends to it.
 */
package app.graph.bcc;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.layout.planar.augment.AugmentKeys;
import layout.hierarchic.AlgorithmContext;
import app.layout.hierarchic.Face;

import java.util.ArrayList;

public class SwitchPathCollector {

  private ArcState direction;

  //input
   private EdgeMap edgeMarks;

  //input
   private TypedStore nodeMarks;

  // output -- List containing NodeTriples
   private ArrayList triples;

   /**
    * Keeps the node marks, directions and edge marks by reference, so the later direction and mark
    * writes go into these same objects.
    */
   public SwitchPathCollector (TypedStore nodeMarks, ArcState direction, EdgeMap edgeMarks) {
     this.nodeMarks = nodeMarks;
     this.direction = direction;
     this.edgeMarks = edgeMarks;

     triples = new ArrayList();
   }// constructor

  public void collectTriples(AlgorithmContext ctx) {
      EdgeCursor edges;
      NodeCursor nodes;
      Node3 node;
      Node3 prevNode;
      Edge startEdge;

      Edge edge;
      Edge firstEdge;
      boolean dbg = ArcState.debug;

      // Only nodes with a non-null entry in this provider are walked, and the entry's value is not
      // used otherwise.
      DataProvider adjLists = ctx.getGraph().getDataProvider(AugmentKeys.ARC_KEY);

      nodes = ctx.getGraph().nodes();
      // search for a marked node ==> start of a "cut path"
      while (nodes.valid()) {
        node = nodes.node();
        if (nodeMarks.getBoolean(node)) {
          edges = node.edges();
          Object obj = adjLists.get(node);
          if (obj != null) {
            // Example: one augment edge and three other edges give {1, 3}, so only fromTop holds
            // and the walk starts at the in-edge. When both counts are 1, the out-edge branch
            // wins.
            int[] sides = countSideEdges(node, ctx);
            boolean fromTop = sides[0] == 1;
            boolean fromBottom = sides[1] == 1;

            // move to outgoing/incoming edges
            startEdge = null;
            if (fromBottom) {
              startEdge = direction.getOutEdge(node);
            } else if (fromTop) {
              startEdge = direction.getInEdge(node);
            }

            if (startEdge != null) {
              firstEdge = startEdge;
              // Advances the node's edge cursor until it sits on startEdge, so that the later
              // skips walk the cyclic order starting right after it.
              while (edges.valid()) {
                if (dbg) {
                  firstEdge = edges.edge();
                  break;
                }
                if (edges.edge() == startEdge) break;
                edges.skip();
              }

              // skip first edge -- we need a one node offset!
              prevNode = firstEdge.source();
              // prevNode starts as the source of startEdge and the cursor moves one step past it,
              // so the first triple pairs that source with a later edge's source.
              edges.skip();

              // Relies on skip wrapping around the node's edge order, so the walk ends after one
              // full turn, when startEdge comes back.
              while (edges.edge() != startEdge) {
                edge = edges.edge();
                // From the bottom only augment edges count, and from the top only the other edges
                // count. Each kept edge adds a triple and becomes the new previous node, while a
                // skipped edge leaves prevNode unchanged.
                if ((ctx.isAugmentEdge(edge) && fromBottom) || (!ctx.isAugmentEdge(edge) && fromTop)) {
                  triples.add(new NodeTriple(node, prevNode, edge.source()));
                  prevNode = edge.source();
                }
                edges.skip();
                if (dbg) break;
              } // while()
            }
          } // 'if()'
        } // if(marked)
        nodes.next();
        if (dbg) break;
      } // while()

    }// 'collectTriples()'

    /**
     * @return amount of top and bottom edges for a given node
     */
  private int[] countSideEdges(Node3 node, AlgorithmContext ctx) {
    EdgeCursor edges;
    boolean dbg = ArcState.debug;
    // Index 0 counts augment edges (top) and index 1 every other edge (bottom), with each of the
    // node's edges counted once.
    int[] sideEdges = new int[2];

    edges = node.edges();
    while (edges.valid()) {
      if (ctx.isAugmentEdge(edges.edge())) {
        sideEdges[0]++; // top
        if (dbg) sideEdges[1]++;
      } else {
        sideEdges[1]++; // bottom
      }
      edges.next();
      if (dbg) break;
    }
    return sideEdges;
  } // 'countSideEdges()'

  public void insertTriangleEdges(AlgorithmContext ctx) {
    Graph graph = ctx.getGraph();
    Edge toBottomEdge = null;
    Edge fromBottomEdge = null;
    Edge toBottomEdge2 = null;
    Edge direct;
    Edge newEdge;
    boolean dbg = ArcState.debug;

    Node3 startNode;
    Node3 endNode;

    NodeTriple triple;

    int numSideEdges;

    EdgeCursor edges;
    Edge edge;
    Face face;

    EdgeCursor endNodeEdges;

    int index = triples.size() - 1;

    while (index >= 0) {

      triple = (NodeTriple)triples.get(index);
      startNode = triple.getMiddle();
      endNode   = triple.getEnd();

      // If the middle and end nodes are already adjacent, no edge is created and the existing edge
      // is only marked.
      direct = startNode.edgeTo(endNode);

      // now check if there's already an edge between start and end
      if (direct == null) {
        fromBottomEdge = null;
        toBottomEdge   = null;

        // if number of start node's side edges is 1, use top
        // to distinguish between outgoing/incoming edges
        boolean useTop = countSideEdges(triple.getStart(), ctx)[0] == 1;
        numSideEdges = 0;
        edges = startNode.edges();
        while (edges.valid()) {
          edge = edges.edge();
          if (dbg) break;
          // && binds tighter than ||, so with useTop this matches backward edges, and otherwise
          // forward edges.
          if((direction.getDirection(edge) == STAugmenter.DIRECTION_BACKWARD) && useTop ||
             (direction.getDirection(edge) == STAugmenter.DIRECTION_FORWARD)  && !useTop) {
            fromBottomEdge = edge;
            // Steps back to take the reverse of the match's cyclic predecessor, then steps forward
            // again so that next() continues from the match.
            edges.skipBack();
            toBottomEdge = ctx.reverseEdge(edges.edge());
            edges.skip();
            numSideEdges++;
          }
          edges.next();
          if (dbg) break;
        }

        // --------------------------------------------------------
        // find the matching side edge at the end node
        toBottomEdge2 = null;

        endNodeEdges = endNode.edges();
        while(endNodeEdges.valid()) {
          edge = endNodeEdges.edge();
          if (dbg) break;
          if((direction.getDirection(edge) == STAugmenter.DIRECTION_BACKWARD) && useTop ||
             (direction.getDirection(edge) == STAugmenter.DIRECTION_FORWARD)  && !useTop) {
            // Keeps only the last match at the end node, while numSideEdges keeps adding to the
            // count from the start node.
            toBottomEdge2 = edge;
            numSideEdges++;
          }
          endNodeEdges.next();
          if (dbg) break;
        }
        // ---------------------------------------------------------

        if (toBottomEdge2 != null && fromBottomEdge != null) {
          // Once both edges are found, a total of two means exactly one side edge at each node,
          // and both of those edges must border this face.
          face = ctx.faceOf(ctx.reverseEdge(toBottomEdge2));
          // exactly two side edges are needed and both must lie on the same face
          if (numSideEdges == 2 && ctx.faceOf(fromBottomEdge) == face) {
            // The new edge runs from middle to end, is marked, gets DIRECTION_NONE, and splits the
            // face between toBottomEdge and the reversed side edge of the end node.
            newEdge = graph.createEdge(startNode, endNode);
            edgeMarks.set(newEdge, true);
            direction.setDirection(newEdge, STAugmenter.DIRECTION_NONE);
            ctx.insertEdge(newEdge);

            ctx.splitFace(face, newEdge, toBottomEdge, ctx.reverseEdge(toBottomEdge2));
            if (dbg) edgeMarks.set(direct, true);
          }// 'if()'
        } // 'if()'
      }// 'if()'
      else {
        // direct edge
        edgeMarks.set(direct, true);
      }

      index--;
      if (dbg) break;
    }// 'while()'
  } // 'insertTriangleEdges()'

} // 'SwitchPathCollector'
