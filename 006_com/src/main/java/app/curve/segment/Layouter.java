package app.curve.segment;

import app.layout.LayoutGraph;
import app.layout.align2.Pass;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;

/**
 * Adapter that makes a Solver usable as a Pass.
 */
class Layouter implements Pass
{

  /**
   * Never null: both the constructor and setStrategy reject null.
   */
  private Solver strategy;

  /**
   * Creates a new instance. Null is not allowed.
   */
  public Layouter(Solver strategy)
  {
    if (strategy == null)
      throw new NullPointerException();
    this.strategy = strategy;
  }

  /**
   * Runs the solver, stores the level index of each node and removes all
   * edges that lead from a higher to a lower level, collecting them in
   * <code>backEdges</code>.
   */
  public int assignLevels(LayoutGraph graph, TypedStore
    levels, EdgeList backEdges)
  {
    boolean halt = Config.halt;
    int count;
    NodeCursor nodeCursor;
    SegmentView lv;
    LayerInfo layer;
    EdgeCursor ec;
    Edge ge;

    // Node data and the edge map exist only for this call; the solver reaches them through ctx.
    TypedStore ns = DataFactory.newTypedStore();
    EdgeMap em = DataFactory.newEdgeMap();
    LayoutLookup ctx =
      new LayoutLookup(ns, em);
    // attach empty node data to every node
    nodeCursor = graph.nodeCursor();
    while (nodeCursor.hasNext())
    {
      // Every node needs its info before solving, because Level.addNode casts the looked-up info
      // to PortLike.
      ns.setObject(nodeCursor.current(), new PortNode(null,
        null, null));
      nodeCursor.advance();
      if (halt)
      {
        break;
      }
    }

    lv = new LevelList(ctx);
    strategy.solve(graph, lv, ctx);

    for (int i = 0, n = lv.size(); i < n; ++i)
    {
      layer = lv.get(i);
      for (NodeCursor nc = layer.getNodes().cursor(); nc.hasNext();
           nc.advance())
      {
        // Nodes that the solver placed in no layer keep whatever value levels held before.
        levels.setInt(nc.current(), i);
        if (halt)
        {
          break;
        }
      }
      if (halt)
      {
        break;
      }
    }

    // Cleared first, so backEdges holds only the edges removed by this call.
    backEdges.clear();
    for (ec = graph.edgeCursor(); ec.hasNext(); ec.advance())
    {
      ge = ec.current();
      // Edges within one level stay; only edges into a strictly lower level are removed.
      if (levels.getInt(ge.source()) >
        levels.getInt(ge.target()))
      {
        graph.removeEdge(ge);
        backEdges.add(ge);
      }
      if (halt)
      {
        break;
      }
    }

    // The number of levels the solver produced.
    count = lv.size();
    return count;
  }

  /**
   * Returns the solver set in the constructor.
   */
  public Solver getStrategy()
  {
    return strategy;
  }

  /**
   * Revises the actual solving algorithm this instance will use when creating
   * level assignments.
   * @param strategy the strategy to use, must be non-null
   */
  public void setStrategy(Solver strategy)
  {
    if (strategy == null)
      throw new IllegalArgumentException("null");
    this.strategy = strategy;
  }
}
