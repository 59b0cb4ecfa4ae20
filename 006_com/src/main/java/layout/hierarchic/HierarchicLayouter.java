package layout.hierarchic;

import java.util.ArrayList;

import app.layout.BendPoint;
import app.layout.EntityRecord;
import app.layout.LayoutMap;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.Console2;

/**
 * <code>HierarchicLayouter</code> implements the steps of a hierarchic
 * layout. Single steps can be overridden for specific purposes.
 */
public class HierarchicLayouter implements Layouter {

  // cyclic edge order of a node
  protected ListOrderComparator edgeOrderComparator;
  // crossing reduction routines
  protected ForwardOrderComparator forwardComparator;
  protected BackwardOrderComparator backwardComparator;
  // the context
  protected AlgorithmContext context;
  // the graph
  protected Graph graph;
  // determines wether a layout has been done
  protected boolean initialized;
  // sequence determination
  protected NodeSequencer sequencer;
  // the cost map
  protected EdgeMap costFunction;
  // holds the reference edge = first edge of the reference node's order
  protected Edge referenceEdge = null;
  // holds the reference node
  protected Node3 rootNode = null;
  // planarization result
  protected EdgeList planarEdges;
  // first and last node of the sequence
  protected Node3 firstNode = null, lastNode = null;
  // maximum number of optimization passes
  private int maxIterations = 50;
  // we want to optimize crossing reduction or not?
  private boolean optimizing;

  /**
   * Creates a new HierarchicLayouter.
   */
  public HierarchicLayouter() {
    super();
    initialized = false;
    forwardComparator = new ForwardOrderComparator();
    backwardComparator = new BackwardOrderComparator();
    edgeOrderComparator = new ListOrderComparator();
    sequencer = new NodeSequencer();
    // determine crossing costs
    costFunction = new UnitCostProvider(this);
  }

  /**
   * Determines whether the crossing reduction optimization facility
   * should be turned on or not.
   *
   * @param optimizing <code>true</code> for crossing reduction optimization
   *        <code>false</code> else
   */
  public void setOptimizing(boolean optimizing) {
    this.optimizing = optimizing;
  }

  /**
   * Returns the current crossing reduction facility.
   *
   * @return <code>true</code> for crossing reduction optimization turned on
   *        <code>false</code> otherwise
   */
  public boolean isOptimizing() {
    return optimizing;
  }

  /**
   * Sets the maximum of iterations to be done during optimization.
   *
   * @param maxIterations maximum number of iterations for crossing reduction
   */
  public void setMaxIterations(int maxIterations) {
    this.maxIterations = maxIterations;
  }

  /**
   * Returns the maximum number of iterations set to be done during
   * crossing reduction.
   *
   * @return maximum number of iterations
   */
  public int getMaxIterations() {
    return maxIterations;
  }

  /**
   * Returns the planarization after layout procedure.
   *
   * @return current result edges of planarization
   */
  public EdgeList getPlanarization() {
    if (initialized)
      return planarEdges;

    else
      throw new RuntimeException(
                                 "Invalid Execution Order: call 'createPlanarization' first!");
  }

  /**
   * Returns the first node of the computed node sequence.
   *
   * @return first node of the sequence
   */
  public Node3 getGlobalSink() {
    if (initialized)
      return firstNode;
    else
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward'"
                                 + " first!");
  }

  /**
   * Returns the last node of the computed node sequence.
   *
   * @return last node of the sequence
   */
  public Node3 getGlobalSource() {
    if (initialized)
      return lastNode;
    else
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward'"
                                 + " first!");
  }

  // ==================================================================
  // the mother of all layout routines
  // ==================================================================

  /**
   * This method does the layout in these steps:
   * <OL>
   * <LI> crossing reduction </LI>
   * <LI> planarization</LI>
   * <LI> further preprocessing </LI>
   * </OL>
   *
   * @param context the one and only <code>AlgorithmContext</code>
   */
  public void layout(AlgorithmContext context) {
    int[] vertexIndex;
    ElementList orderedNodes;
    PlanarSequencer planarSequencer;
    // remember context
    this.context = context;
    // remember active layout graph
    graph = context.k();

    // An empty node or edge set skips sequencing entirely; initialized is still set so
    // getPlanarization returns the empty list instead of throwing.
    if ((graph.g() == 0) || (graph.i() == 0)) {
      // empty graph => empty planar graph
      planarEdges = new EdgeList();
      initialized = true;
      return;
    }

    // initialize sequencer
    sequencer.a(graph);

    // pass optimization flag to sequencer
    sequencer.a(optimizing);
    // initialize coordinate array
    vertexIndex = new int[graph.f()];

    // planarize graph to be layouted
    planarSequencer = new PlanarSequencer(graph, costFunction);
    // generate vertex sequence => crossing reduction
    orderedNodes = minimizeCrossings(vertexIndex, planarSequencer);
    // reseting sequences re. eventual inserted nodes
    planarSequencer.a(orderedNodes, vertexIndex);
    // This planarization replaces whatever the last optimization pass left in planarEdges, since
    // the sequence may have gained inserted nodes.
    planarEdges = planarSequencer.c();

    // planarization ready

    // ===> step into hierarchic order refinement
    // create temporary maps
    TypedStore incidentEdgesUpward = graph.x();
    // Both maps are taken from the graph and must be handed back through graph.a once edge
    // ordering is done, as the two calls below do.
    TypedStore incidentEdgesDownward = graph.x();
    // classify incident edges in up <-> down structure lists
    classifyEdges(incidentEdgesUpward, incidentEdgesDownward, orderedNodes);
    // refine edge order
    orderEdgeBundles(new EdgeList(planarSequencer.a().iterator()),
                     new EdgeList(planarSequencer.b().iterator()),
                     incidentEdgesUpward, incidentEdgesDownward,
                     vertexIndex);
    // kill temporary maps
    graph.a(incidentEdgesUpward);
    graph.a(incidentEdgesDownward);

    // The reference edge is read only after orderEdgeBundles, because that pass may set it to the
    // first edge placed at the root node.
    context.p();
    // appoint reference edge
    if (referenceEdge == null)
      referenceEdge = graph.m();
    context.c(context.m(referenceEdge));

    // Set before postLayout so an override can call the getters without hitting the
    // execution-order exception.
    initialized = true;
    // -----> post-layouting
    postLayout();
  }

  /**
   * Creates a preprocessed node sequence in order to perform
   * crossing reduction.
   */
  protected ElementList minimizeCrossings(int[] vertexIndex,
                                          PlanarSequencer planarSequencer) {
    // Sequence positions start at 1, so a vertexIndex entry of 0 means the node was never placed
    // in a sequence.
    int bestIndex = 1, orderId;
    int minCrossings = Integer.MAX_VALUE, iterCount = 0;
    ElementList sequence = new ElementList();
    ElementList bestSequence = null;
    Node3 tmpNode;
    NodeCursor nodeCursor;

    if (optimizing) {
      // Stops early once a pass yields no planarization edges, since zero cannot be beaten;
      // otherwise runs at most maxIterations passes.
      while ((iterCount < maxIterations) && (minCrossings > 0)) {
        // initially and again after each optimization pass

        // copy list from sequencer => overwrite it
        sequencer.a(sequence);
        orderId = 1;
        // discover order
        nodeCursor = sequence.a();

        while (nodeCursor.d()) {
          // assign coordinate; values ranging from min => max
          vertexIndex[nodeCursor.k().d()] = orderId++;
          // next node
          nodeCursor.b();
        } // do crossing reduction
        // Each pass feeds the freshly numbered sequence into the planar sequencer; the size of its
        // result is the crossing measure being minimized.
        planarSequencer.a(sequence, vertexIndex);
        planarEdges = planarSequencer.c();

        // Strict comparison keeps the earliest sequence among passes that tie on the minimum.
        if (minCrossings > planarEdges.size()) {

          // optimization succeeded => rearrange
          minCrossings = planarEdges.size();
          // copy best list from last crossing pass
          bestSequence = new ElementList();

          nodeCursor = sequence.a();

          while (nodeCursor.d()) {
            bestSequence.b(nodeCursor.k());
            nodeCursor.b();
          }
        }

        // Hiding the planarization edges changes the graph that the next sequencer pass sees, so
        // each pass works on a reduced graph.
        EdgeCursor edgeCursor;
        // hide all edges of the planarization result
        edgeCursor = planarEdges.a();

        while (edgeCursor.d()) {
          // hide edge
          graph.g(edgeCursor.h());
          edgeCursor.b();
        }
        // finish main iteration
        iterCount++;
      } // end of while => everything done?

      // continue with the best sequence
      sequence = bestSequence;

    } else { // this is a one path => one sequence algorithm
      sequencer.a(sequence);
      bestSequence = sequence;
      bestIndex = 1;
    }

    // re-generate coordinates of best found sequence
    orderId = bestIndex;
    // discover order

    NodeCursor seqCursor = bestSequence.a();

    while (seqCursor.d()) {
      // assign coordinate; values ranging from 1 to max
      vertexIndex[seqCursor.k().d()] = orderId++;
      // next node
      seqCursor.b();
    }
    // First and last node come from the returned sequence; with optimizing on this is
    // bestSequence, and with it off both names refer to the same list.
    NodeCursor orderCursor = sequence.a();
    // - - - - find first node - - - -
    orderCursor.a();

    firstNode = orderCursor.k();
    // - - - - find last node - - - -
    orderCursor.f();

    lastNode = orderCursor.k();

    // - - - - find reference node - - - -
    seqCursor = sequence.a();

    // The root is the first node in sequence order whose a() is nonzero; if none qualifies,
    // rootNode keeps its previous value.
    while (seqCursor.d()) {
      tmpNode = seqCursor.k();
      // found reference node
      if (tmpNode.a() != 0) {
        rootNode = tmpNode;
        break;
      } else { // continue finding reference node
        seqCursor.b();
      }
    }
    // return crossing minimized node order
    return sequence;
  }

  // =========== step into tree structure orientation ===========

  /**
   * Temporarely classifies edges relative to the incident node
   * appointing the way of classification updward or downward.
   *
   * @param incidentEdgesUpward maps incident edges to nodes (upward)
   *
   * @param incidentEdgesDownward maps incident edges to nodes (downward)
   *
   * @param nodeList topological node sequence of graph
   */
  protected void classifyEdges(TypedStore incidentEdgesUpward,
                               TypedStore incidentEdgesDownward,
                               ElementList nodeList) {
    NodeCursor nodeCursor;
    Node3 currentNode;
    EdgeCursor connectedEdgeCursor;
    Edge tmpEdge;
    ListCell positionCurrId;
    // set connecting edge maps to null
    nodeCursor = nodeList.a();

    while (nodeCursor.d()) {
      currentNode = nodeCursor.k();

      incidentEdgesUpward.a(currentNode, null);
      incidentEdgesDownward.a(currentNode, null);

      nodeCursor.b();
    }

    nodeCursor = nodeList.a();
    // discover node cursor
    while (nodeCursor.d()) {
      currentNode = nodeCursor.k();
      // id of current node in ordered sequence of planar graph
      positionCurrId = nodeList.d(currentNode);
      // find connecting edges
      connectedEdgeCursor = currentNode.j();

      while (connectedEdgeCursor.d()) {
        tmpEdge = connectedEdgeCursor.h();

        // Only the immediate predecessor and successor in the sequence are checked, so each node
        // records at most one upward and one downward edge. A later matching edge overwrites an
        // earlier one.
        if ((currentNode != (Node3)nodeList.f()) &&
            (tmpEdge.a(currentNode) == (Node3)nodeList.d(positionCurrId).c()))
          // found edge of predecessor node
          incidentEdgesUpward.a(currentNode, tmpEdge);
        else if ((currentNode != (Node3)nodeList.i()) &&
                 (tmpEdge.a(currentNode) ==
                  (Node3)nodeList.c(positionCurrId).c()))
          // found edge of successor node
          incidentEdgesDownward.a(currentNode, tmpEdge);

        // find next connecting edge
        connectedEdgeCursor.b();
      }
      // next node
      nodeCursor.b();
    }
  }

  /**
   * Generates an edge-to-node mapping. Saves information on which
   * edges are connected to which nodes.
   *
   * @param edgeList edge container to be mapped to nodes
   *
   * @param mapping resulting table linking edges to nodes
   */
  protected void mapEdgesToNodes(EdgeList edgeList, TypedStore mapping) {
    Edge tmpEdge;
    Node3 tmpSourceNode, tmpTargetNode;
    EdgeCursor edgeCursor;
    edgeCursor = edgeList.a();

    // Each edge is filed under both endpoints, so an edge with equal ends is added twice to that
    // node's list.
    while (edgeCursor.d()) {
      // store relationship
      tmpEdge = edgeCursor.h();
      // ask for source _before_ an edge could be deleted
      tmpSourceNode = tmpEdge.c();
      // ask for target _before_ an edge could be deleted
      tmpTargetNode = tmpEdge.d();

      // process source node
      if (mapping.c(tmpSourceNode) == null) {
        EdgeList list = new EdgeList();
        list.add(tmpEdge);

        mapping.a(tmpSourceNode, list);
      } else
        ((EdgeList)mapping.c(tmpSourceNode)).add(tmpEdge);

      // process target node
      if (mapping.c(tmpTargetNode) == null) {
        EdgeList list = new EdgeList();
        list.add(tmpEdge);

        mapping.a(tmpTargetNode, list);
      } else
        ((EdgeList)mapping.c(tmpTargetNode)).add(tmpEdge);

      edgeCursor.b();
    }
  }

  /**
   * Orders the edges incident with each node.<BR> Distinctions will
   * be made for up edges and for down edges before definitive storing.
   *
   * @param upEdges list of upward edges
   *
   * @param downEdges list of downward edges
   *
   * @param incidentEdgesUpward relates nodes to an upward incident edge
   *
   * @param incidentEdgesDownward relates nodes to a downward incident edge
   *
   * @param positions position index of nodes
   */
  protected void orderEdgeBundles(EdgeList upEdges, EdgeList downEdges,
                                  TypedStore incidentEdgesUpward,
                                  TypedStore incidentEdgesDownward,
                                  int[] positions) {
    Node3 currentNode, tmpSourceNode, tmpTargetNode;

    TypedStore tmpUpMapping, tmpDownMapping;

    NodeCursor nodeCursor;

    EdgeList upEdgeList, downEdgeList, adjacentEdges;
    EdgeCursor edgeCursor;
    Edge tmpEdge;

    // create temporary maps
    tmpUpMapping = graph.x();
    tmpDownMapping = graph.x();

    mapEdgesToNodes(upEdges, tmpUpMapping);
    mapEdgesToNodes(downEdges, tmpDownMapping);
    // release the edges of the graph
    releaseEdges();

    // set order comparators
    forwardComparator.setPositions(positions);
    backwardComparator.setPositions(positions);

    // start order delegation
    nodeCursor = graph.r();
    // find nodes
    while (nodeCursor.d()) {
      currentNode = nodeCursor.k();

      // new adjacency list for edges
      adjacentEdges = new EdgeList();

      // 1. sort upEdges of the node
      upEdgeList = (EdgeList)tmpUpMapping.c(currentNode);
      if (upEdgeList != null) {
        forwardComparator.setReferenceNode(currentNode);
        upEdgeList.a(forwardComparator);
      }
      // 2. sort downEdges of the node
      downEdgeList = (EdgeList)tmpDownMapping.c(currentNode);
      if (downEdgeList != null) {
        backwardComparator.setReferenceNode(currentNode);
        downEdgeList.a(backwardComparator);
      }

      // 3. upward incident edge
      tmpEdge = (Edge)incidentEdgesUpward.c(currentNode);

      // Adjacency order is fixed as: upward incident edge, sorted up edges, downward incident
      // edge, sorted down edges. Each edge is added as seen from currentNode, using context.l when
      // the node is not its source.
      if (tmpEdge != null) {

        if (tmpEdge.c() == currentNode) {
          adjacentEdges.add(tmpEdge);
        } // end if-is-source
        else {
          adjacentEdges.add(context.l(tmpEdge));
        } // end else-is-source
      }

      // 4. sorted upEdges
      if (upEdgeList != null) {

        edgeCursor = upEdgeList.a();

        while (edgeCursor.d()) {
          // store relationship
          tmpEdge = edgeCursor.h();
          // ask for source
          tmpSourceNode = tmpEdge.c();
          // ask for target
          tmpTargetNode = currentNode;

          if (tmpSourceNode == tmpTargetNode) {
            // source is current node
            adjacentEdges.add(tmpEdge);
          } // end if-is-source
          else {
            adjacentEdges.add(context.l(tmpEdge));
          } // end else-is-source

          // hit root node?
          if ((currentNode == rootNode) && (referenceEdge == null))
            referenceEdge = (Edge)adjacentEdges.i();

          edgeCursor.b();
        } // end while
      }

      // 5. downward incident edge
      tmpEdge = (Edge)incidentEdgesDownward.c(currentNode);

      if (tmpEdge != null) {
        // ask for source
        tmpSourceNode = tmpEdge.c();
        // ask for target
        tmpTargetNode = currentNode;

        if (tmpSourceNode == tmpTargetNode) {
          // source is current node
          adjacentEdges.add(tmpEdge);
        } // end if-is-source
        else {
          adjacentEdges.add(context.l(tmpEdge));
        } // end else-is-source

        // hit root node?
        if ((currentNode == rootNode) && (referenceEdge == null))
          referenceEdge = (Edge)adjacentEdges.i();
      }

      // 6. sorted downEdges
      if (downEdgeList != null) {

        edgeCursor = downEdgeList.a();

        while (edgeCursor.d()) {
          // store relationship
          tmpEdge = edgeCursor.h();
          // ask for source
          tmpSourceNode = tmpEdge.c();
          // ask for target
          tmpTargetNode = currentNode;

          if (tmpSourceNode == tmpTargetNode) {
            // source is current node
            adjacentEdges.add(tmpEdge);
          } // end if-is-source
          else {
            adjacentEdges.add(context.l(tmpEdge));
          } // end else-is-source

          // hit root node?
          if ((currentNode == rootNode) && (referenceEdge == null))
            referenceEdge = (Edge)adjacentEdges.i();

          edgeCursor.b();
        } // end while
      }

      // Sorting by position in adjacentEdges makes that list the node's new cyclic edge order.
      edgeOrderComparator.setOrder(adjacentEdges);
      // apply the new edge order to the node
      currentNode.b(edgeOrderComparator);
      // next node...
      nodeCursor.b();
    } // end of order delegation
    // Returns the temporary maps created at the start of this method.
    graph.a(tmpUpMapping);
    graph.a(tmpDownMapping);
  }

  /**
   * Releases all edges of the graph.
   */
  protected void releaseEdges() {
    // Edges are copied into a separate list first, so releasing them does not disturb the cursor
    // being walked.
    EdgeList deletedEdges = new EdgeList(graph.s());
    EdgeCursor edgeCursor;

    edgeCursor = deletedEdges.a();

    while (edgeCursor.d()) {
      // release edge from graph
      context.k(edgeCursor.h());
      // next deleted edge...
      edgeCursor.b();
    } // end while
  } // end of method releaseEdges

  // ==================================================================
  //  fine tuning hook, setting final coordinates
  // ==================================================================

  /**
   *  Hook called at the end of the layout; override this method to
   *  set final coordinates for nodes and edges to be layouted.
   */
  public void postLayout() {
  } // end of method postLayout

  /**
   * Logs crossing minimized vertex sequence to screen.
   *
   * @param vertexIndex position index of nodes
   */
  protected void logVertexOrder(int[] vertexIndex) {
    NodeCursor nodeCursor;
    Node3 currentNode;

    Console2.a(0,
               "VERTEX ORDER");

    nodeCursor = graph.r();

    while (nodeCursor.d()) {
      // find node
      currentNode = nodeCursor.k();
      // debug output
      Console2.a(0,
                 "Node: " + currentNode + " index: " +
                 vertexIndex[currentNode.d()]);
      // next node
      nodeCursor.b();
    } // end of while
  }

  /**
   * Logs the two edge sets of an edge partition and the hidden edges.
   *
   * @param edgeSetOne first edge set
   *
   * @param edgeSetTwo second edge set
   */
  protected void logEdgePartition(ArrayList edgeSetOne,
                                  ArrayList edgeSetTwo) {
    int index;
    EdgeCursor edgeCursor;
    Console2.a(0, "EDGE PARTITION RESULT");

    Console2.a(0, "SET ONE");

    for (index = 0; index < edgeSetOne.size(); index++)

      Console2.a(0, " edge: " +
                 edgeSetOne.get(index));

    Console2.a(0, "SET TWO");

    for (index = 0; index < edgeSetTwo.size(); index++)

      Console2.a(0, " edge: " +
                 edgeSetTwo.get(index));

    Console2.a(0, "HIDDEN EDGES");

    edgeCursor = planarEdges.a();

    while (edgeCursor.d()) {
      Console2.a(0, " edge: " +
                 edgeCursor.h());

      edgeCursor.b();

    }
  }

  /**
   * Generates coordinates for the nodes of the graph and bend points
   * for the edges of both given edge lists.
   *
   * @param layoutedEdges edges drawn as skew lines upward
   *
   * @param planarEdges edges drawn as skew lines downward
   *
   * @param vertexIndex position index of nodes
   */
  protected void computeCoordinates(EdgeList layoutedEdges, EdgeList planarEdges,
                                    int[] vertexIndex) {
    Node3 currentNode;
    BendPoint bendPoint;
    EntityRecord nodeRecord;
    // x-offset between levels
    int distance, xOffSetLevel = 40, yOffSetLevel = 20;

    NodeCursor nodeCursor;
    LayoutMap layoutMap = new LayoutMap();

    // *** node coordinates generation ******
    nodeCursor = graph.r();

    while (nodeCursor.d()) {
      // discover node
      currentNode = nodeCursor.k();
      // map node to coordinate
      nodeRecord = new EntityRecord();
      // set size
      nodeRecord.c(yOffSetLevel, yOffSetLevel);
      // set point coordinate
      nodeRecord.a(vertexIndex[currentNode.d()] * xOffSetLevel, 0);
      // put coordinate mapping
      layoutMap.a(currentNode, nodeRecord);
      // next node
      nodeCursor.b();

    }

    // *** edge coordinates generation ******
    EdgeCursor edgeCursor = layoutedEdges.a();

    while (edgeCursor.d()) {

      // draw edges as skew lines
      bendPoint = new BendPoint();
      // levelwise skew increasing/decreasing line
      distance = (vertexIndex[edgeCursor.h().d().d()] -
                  vertexIndex[edgeCursor.h().c().d()]);
      // generate bend point at skew position
      bendPoint.a(
          (vertexIndex[edgeCursor.h().b()] * xOffSetLevel) +
          ((distance) * 20) + 10,
          ((-distance) * 20));
      // set bendpoint coordinate in layoutmap
      layoutMap.a(edgeCursor.h(), bendPoint);

      // next edge...
      edgeCursor.b();
    } // end while

    // *** edge coordinates generation ******
    // refresh edge cursor
    edgeCursor = planarEdges.a();

    while (edgeCursor.d()) {
      // draw edges as skew lines
      bendPoint = new BendPoint();
      // levelwise skew increasing/decreasing line
      distance = (vertexIndex[edgeCursor.h().d().d()] -
                  vertexIndex[edgeCursor.h().c().d()]);

      // Mirrors the loop above but with a positive y offset, so these bends sit on the opposite
      // side of the baseline.
      bendPoint.a(((vertexIndex[edgeCursor.h().c().d()] * xOffSetLevel) +
                           ((distance) * 20) + 10),
                  ((distance) * 20));

      // set bendpoint coordinate in layoutmap
      layoutMap.a(edgeCursor.h(), bendPoint);
      // next edge...
      edgeCursor.b();
    } // end while

  }

  /**
   * Logs all incident lists of a node.
   *
   * @param nodeUp maps nodes to lists of incident edges (first set)
   *
   * @param nodeDown maps nodes to lists of incident edges (second set)
   *
   * @param nodeUpEdges maps nodes to an edge, logged as "<-"
   *
   * @param nodeDownEdges maps nodes to an edge, logged as "->"
   */
  protected void logIncidentEdges(TypedStore nodeUp,
                                  TypedStore nodeDown,
                                  EdgeMap nodeUpEdges,
                                  EdgeMap nodeDownEdges) {
    NodeCursor nodeCursor;
    Node3 currentNode;
    EdgeList currentList;
    EdgeCursor currentEdges;

    Console2.a(0, "INCIDENT EDGES");

    nodeCursor = graph.r();

    while (nodeCursor.d()) {
      currentNode = nodeCursor.k();

      Console2.a(0, " Node: " + currentNode +
                 " ->: " + (Edge)nodeDownEdges.c(currentNode));
      Console2.a(0, " Node: " + currentNode +
                 " <-: " + (Edge)nodeUpEdges.c(currentNode));

      if ((currentList = (EdgeList)nodeUp.c(currentNode)) != null) {

        currentEdges = currentList.a();

        while (currentEdges.d()) {
          Console2.a(0, "  MIS1: Node: " + currentNode + " Edge: " +
                     currentEdges.h());
          // next edge...
          currentEdges.b();
        }
      }
      if ((currentList = (EdgeList)nodeDown.c(currentNode)) != null) {

        currentEdges = currentList.a();

        while (currentEdges.d()) {
          Console2.a(0, "  MIS2: Node: " + currentNode + " Edge: " +
                     currentEdges.h());
          // next edge...
          currentEdges.b();
        }
      }
      // next node...
      nodeCursor.b();
    }
  }
}
