/*
 * Entry points that forward to ProbeBase.probe and MaxFlow.compute, each with and without a
 * deadline. The variants without a limit either call a probe overload that takes no deadline or
 * pass Long.MAX_VALUE. computeTotalCostWithLimit copies per-node supply and demand into an array
 * indexed by node id and capacities into an array indexed by edge id. After MaxFlow runs, it
 * copies the node array back into the store.
 */
package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * <p>
 * Entry points that run {@link ProbeBase} and {@link MaxFlow} on a graph,
 * with or without a time limit.
 * </p>
 * 
 */
public class PathLengths {

  public static int computeLength(Graph g, TypedStore matchStore, DataProvider leftLabels, DataProvider rightLabels) {
    // No match edge map, no initial path, and the matching flag off.
    return computeLengthFrom(g, matchStore, leftLabels, rightLabels, null, null, false);
  }

  public static int computeLengthWithLimit(Graph g, TypedStore matchStore, DataProvider leftLabels, DataProvider rightLabels, long deadline) {
    return computeLengthFromWithLimit(g, matchStore, leftLabels, rightLabels, null, null, false, deadline);
  }

  public static int computeLengthFrom(Graph g, TypedStore matchStore, DataProvider leftLabels, DataProvider rightLabels, EdgeMap matchEdgeMap, Node3 initialPath, boolean matchingMap) {
    return new ProbeBase().probe(g, matchStore, leftLabels, rightLabels, matchEdgeMap, initialPath, matchingMap);
  }

  public static int computeLengthFromWithLimit(Graph g, TypedStore matchStore, DataProvider leftLabels, DataProvider rightLabels, EdgeMap matchEdgeMap, Node3 initialPath, boolean matchingMap, long deadline) {
    return new ProbeBase().probe(g, matchStore, leftLabels, rightLabels, matchEdgeMap, initialPath, matchingMap, deadline);
  }

  public static int computeTotalCost(Graph inputGraph, TypedStore supplyDemand, EdgeMap capacityMap) {
    // Long.MAX_VALUE as the deadline works as no time limit.
    return computeTotalCostWithLimit(inputGraph, supplyDemand, capacityMap, Long.MAX_VALUE);
  }

  public static int computeTotalCostWithLimit(Graph inputGraph, TypedStore supplyDemand, EdgeMap capacityMap, long deadline) {
    final boolean $ = GraphPartitions.debug;
    MaxFlow mf = new MaxFlow();
    int[] allCapacities = null;
    // Indexed by node id, so each id must be below nodeCount; the capacity array below is likewise
    // indexed by edge id against edgeCount.
    int[] allWeights = new int[inputGraph.nodeCount()];
    NodeCursor nci = inputGraph.nodes();
    while (nci.hasCurrent()) {
      Node3 node = nci.current();
      if ($)
        break;
      allWeights[node.id()] = supplyDemand.getInt(node);
      nci.advance();
      if ($)
        break;
    }
    allCapacities = new int[inputGraph.edgeCount()];
    EdgeCursor eci = inputGraph.edges();
    while (eci.hasCurrent()) {
      Edge e = eci.current();
      allCapacities[e.id()] = capacityMap.getInt(e);
      eci.advance();
      if ($)
        break;
    }
    // compute receives the node values array and may change it; the loop that follows writes every
    // entry back into supplyDemand, so the store ends up holding whatever compute left there.
    int cost = mf.compute(inputGraph, allWeights, allCapacities, deadline);
    NodeCursor nodeIterator = inputGraph.nodes();
    while (nodeIterator.hasCurrent()) {
      Node3 node = nodeIterator.current();
      supplyDemand.setInt(node, allWeights[node.id()]);
      nodeIterator.advance();
      if ($)
        break;
    }
    return cost;
  }

  public static int computeMaxFlow(Graph insideGraph, int[] capsInTree, int[] treeLengthsOut) {
    return computeMaxFlowWithLimit(insideGraph, capsInTree, treeLengthsOut, Long.MAX_VALUE);
  }

  public static int computeMaxFlowWithLimit(Graph insideGraph, int[] capsInTree, int[] treeLengthsOut, long deadline) {
    return new MaxFlow().compute(insideGraph, capsInTree, treeLengthsOut, deadline);
  }
}
