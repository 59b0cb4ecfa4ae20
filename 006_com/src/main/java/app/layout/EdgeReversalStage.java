package app.layout;

import app.geom.Outline;
import graph.centrality.DepthFirstSearch;
import graph.centrality.Partitioner;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeAction;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.DataFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Layout stage that runs the core layouter with reversed edges: all edges,
 * or only those marked via {@link #REVERSE_EDGES_KEY}, get their source and
 * target port constraints swapped, and the model parameters of their labels
 * are recomputed before and after the core layouter runs.
 */
public class EdgeReversalStage extends AbstractLayouter {

  /**
   * DataProvider key that maps edges to Boolean values. 
   * Edges that have a <code>true</code> value in their data provider will
   * be reversed.
   */
  public static final Object REVERSE_EDGES_KEY 
          = "y.layout.EdgeReversalStage.REVERSE_EDGES_DPKEY"; 

  /**
   * Creates a new instance of EdgeReversalStage.
   * The internal layouter is set to <code>null</code>.
   */
  public EdgeReversalStage() {
    this(null);
  }

  /**
   * Creates a new instance of EdgeReversalStage.
   * @param l the layouter
   */
  public EdgeReversalStage(Layouter l) {
    super(l);
  }

  public boolean canLayout(Diagram graph) {
    return isLayoutable(graph);
  }

  /**
   * Order matters: capture the four providers, remove them, install the swapped ones, rederive
   * label parameters, run, rederive again, then restore the captured references.
   */
  public void doLayout(Diagram graph) {
    // the port constraints have to be reversed manually
    DataProvider sourcePCDP = graph.getDataProvider(
            PortConstraintKeys.sourcePortConstraintKey);
    DataProvider targetPCDP = graph.getDataProvider(
            PortConstraintKeys.targetPortConstraintKey);
    DataProvider sourceGroupDP = graph.getDataProvider(
            PortConstraintKeys.sourceGroupKey);
    DataProvider targetGroupDP = graph.getDataProvider(
            PortConstraintKeys.targetGroupKey);

    // remove the data providers ...
    graph.removeDataProvider(PortConstraintKeys.sourcePortConstraintKey);
    // Removing first keeps keys without an original provider unset during the run, even when the
    // swapped counterpart exists.
    graph.removeDataProvider(PortConstraintKeys.targetPortConstraintKey);
    graph.removeDataProvider(PortConstraintKeys.sourceGroupKey);
    graph.removeDataProvider(PortConstraintKeys.targetGroupKey);

    // ... and add another one that reverses port constraints if necessary

    DataProvider reverseEdges = graph.getDataProvider(REVERSE_EDGES_KEY);
    if (reverseEdges != null) {
      // Only edges with a non-null value get an entry; a map that stays empty registers no
      // provider, so its key remains unset.
      Map<Edge, Object> reversedSPCCache = new HashMap<Edge, Object>();
      Map<Edge, Object> reversedTPCCache = new HashMap<Edge, Object>();
      Map<Edge, Object> reversedSGCache = new HashMap<Edge, Object>();
      Map<Edge, Object> reversedTGCache = new HashMap<Edge, Object>();

      EdgeCursor ec = graph.edgeCursor();

      while (ec.valid()) {
        Edge edge = ec.current();
        // For marked edges source values land under the target key and vice versa; unmarked edges
        // keep their sides.
        if (reverseEdges.getBoolean(edge)) {
          // simply swap port constraints
          copyValue(edge, sourcePCDP, reversedTPCCache);
          copyValue(edge, targetPCDP, reversedSPCCache);
          copyValue(edge, sourceGroupDP, reversedTGCache);
          copyValue(edge, targetGroupDP, reversedSGCache);
        } else {
          copyValue(edge, sourcePCDP, reversedSPCCache);
          copyValue(edge, targetPCDP, reversedTPCCache);
          copyValue(edge, sourceGroupDP, reversedSGCache);
          copyValue(edge, targetGroupDP, reversedTGCache);
        }
        ec.next();
      }

      if ((!reversedSPCCache.isEmpty())) {
        graph.setDataProvider(PortConstraintKeys.sourcePortConstraintKey,
                DataFactory.wrap(reversedSPCCache));

      }
      if ((!reversedTPCCache.isEmpty())) {
        graph.setDataProvider(PortConstraintKeys.targetPortConstraintKey,
                DataFactory.wrap(reversedTPCCache));

      }
      if ((!reversedSGCache.isEmpty())) {
        graph.setDataProvider(PortConstraintKeys.sourceGroupKey,
                DataFactory.wrap(reversedSGCache));

      }
      if ((!reversedTGCache.isEmpty())) {
        graph.setDataProvider(PortConstraintKeys.targetGroupKey,
                DataFactory.wrap(reversedTGCache));
      }
    } else {
      // no policy: all edges are reversed
      if (sourcePCDP != null) {
        graph.setDataProvider(PortConstraintKeys.targetPortConstraintKey,
                sourcePCDP);
      }
      if (targetPCDP != null) {
        graph.setDataProvider(PortConstraintKeys.sourcePortConstraintKey,
                targetPCDP);
      }
      if (sourceGroupDP != null) {
        graph.setDataProvider(PortConstraintKeys.targetGroupKey,
                sourceGroupDP);
      }
      if (targetGroupDP != null) {
        graph.setDataProvider(PortConstraintKeys.sourceGroupKey,
                targetGroupDP);
      }
    }

    // reverse the label edges
    reverseLabelEdges(graph);

    // run layouter stage with reversed edges
    runLayouter(graph);

    // reverse the label edges again
    reverseLabelEdges(graph);

    // remove the temporary data providers ...
    graph.removeDataProvider(PortConstraintKeys.sourcePortConstraintKey);
    // Removes whatever is registered now, so keys that had no provider at the start end up unset.
    graph.removeDataProvider(PortConstraintKeys.targetPortConstraintKey);
    graph.removeDataProvider(PortConstraintKeys.sourceGroupKey);
    graph.removeDataProvider(PortConstraintKeys.targetGroupKey);

    // ... and re-add the original data providers
    if (sourcePCDP != null) {
      graph.setDataProvider(PortConstraintKeys.sourcePortConstraintKey, sourcePCDP);
    }
    if (targetPCDP != null) {
      graph.setDataProvider(PortConstraintKeys.targetPortConstraintKey, targetPCDP);
    }
    if (sourceGroupDP != null) {
      graph.setDataProvider(PortConstraintKeys.sourceGroupKey, sourceGroupDP);
    }
    if (targetGroupDP != null) {
      graph.setDataProvider(PortConstraintKeys.targetGroupKey, targetGroupDP);
    }
  }

  /**
   * Reverses the label edges.
   * The implementation delegates to {@link #reverseEdge(Diagram, app.linked.Edge)} for all
   * edges in the diagram.
   * However, if there exists a "policy" data provider for edges (see {@link #REVERSE_EDGES_KEY}), only
   * edges for which this data provider returns <code>true</code> will be reversed.
   */
  public void reverseLabelEdges(Diagram diagram) {
    // Read again on every call, so the provider must stay unchanged across the run for both calls
    // to pick the same edges.
    DataProvider reverseEdges = diagram.getDataProvider(REVERSE_EDGES_KEY);
    if (reverseEdges == null) {
      // no policy DP: reverse all edges in diagram
      EdgeCursor ec = diagram.edgeCursor();
      for (; ec.valid(); ec.next()) {
        reverseEdge(diagram, ec.current());
      }
    } else {
      // reverse if the policy DP says so
      EdgeCursor ec = diagram.edgeCursor();
      for (; ec.valid(); ec.next()) {
        if (reverseEdges.getBoolean(ec.current())) {
          reverseEdge(diagram, ec.current());
        }
      }
    }

  }

  /**
   * Helper that recomputes the model parameters of the given edge's labels
   * from their current boxes.
   */
  public void reverseEdge(Diagram graph, Edge ce) {
    LabelLayoutInfo[] eliLabels = graph.getLabelInfos((Object) ce);
    Outline[] orig = new Outline[eliLabels.length];

    // remember the current label boxes before the parameters are recomputed
    for (int i = 0; i < eliLabels.length; i++) {
      orig[i] = eliLabels[i].getBox();
    }

    graph.getEdgeLayout(ce);
    EdgeRouter.hasNaN(graph.getEdgeBounds(ce));
    for (int i = 0; i < eliLabels.length; i++) {
      // Every label needs a model; the parameter is derived from its saved box, the current path
      // and both end node bounds, and replaces the payload.
      eliLabels[i].setPayload(eliLabels[i].getModel().getParameter(orig[i], graph.getEdgePath(ce), graph.getNodeBounds(ce.source()), graph.getNodeBounds(ce.target())));
    }
  }
  
  /**
   * Runs an undirected depth first search from the given <code>node</code> and
   * passes each visited edge whose source comes after its target in the node
   * order of the search to the given visitor.
   */
  public static void reverseSubtree(Diagram graph, Node3 node, EdgeAction visitor) {
    // The start node must belong to this graph; null is rejected as well.
    if (node == null || node.owner() != graph) {
      throw new IllegalArgumentException("Root node does not belong to graph");
    }
    // the node order is filled by the search and compared by the collector
    TypedStore nodeOrder = DataFactory.createIntStore(new int[graph.nodeCount()]);
    Partitioner.search(graph, new ElementList(node), false, nodeOrder);

    // Each edge the collector accepts reaches the visitor with true.
    DepthFirstSearch dfs = new EdgeReversalCollector(nodeOrder, visitor);
    dfs.setDirected(false);
    dfs.setVisitAll(false);
    dfs.run(graph, node);
  }

  //  helper: stores DP entry for an edge, if there is an entry
  private static void copyValue(Edge edge, DataProvider sourceDP, Map targetMap) {
    if (sourceDP != null) {
      Object value = sourceDP.getObject(edge);
      if (value != null) {
        targetMap.put(edge, value);
      }
    }
  }

}
