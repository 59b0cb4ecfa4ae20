/*
 * Arranges a graph by reshaping it for a while, running layoutCore, compacting it and then running
 * a second layouter with an edge filter. layoutGraph removes the edges that SubgraphFinder marks
 * and links several nodes without incoming edges under one common node. It builds a kept edge set
 * es2 from one incoming edge per node plus edges to a central node, and for graphs under 300 nodes
 * it greedily swaps edges in and out of es2 while the feasibility test passes. Port, arrow and
 * style mappers are swapped for the removed edges during layoutCore and restored afterwards, and
 * the edges and helper nodes added during the run are deleted. The kept set and the edges of
 * groupable nodes become a filter handed to the second layouter under stageKey and to the shared
 * LayoutContext.
 */
package app.layout2;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.graph.NodeStack;
import app.graph.ValueMap;
import app.layout.ComponentLayouter;
import app.layout.DecodeContext;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.PortKeys;
import app.layout.Style;
import app.layout.StrokeStyle;
import app.layout.StrokeStyler;
import app.layout.StyleKeys;
import app.layout.grouping.BoundsFunction;
import app.layout.grouping.BoundsLayouter;
import app.layout.grouping.LayoutKeys;
import app.layout.grouping.NodeGrouper;
import app.layout.routing.core.Config;
import app.metrics.Context;
import app.metrics.CycleBasis;
import app.metrics.LayoutSnapshot;
import app.metrics.Orientation;
import app.metrics.SubgraphFinder;
import app.util.EdgeCollector;
import app.util.FlagArrayFactory;
import app.util.FlagMapper;
import app.util.LayoutFilter;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layouter that takes the reshaping path only when GraphInspector reports the graph as not simple;
 * simple graphs go straight to layoutCore.
 */
class GraphArranger extends ComponentLayouter {
  /**
   * Property key under which applyWithMapper installs the final edge filter for the second
   * layouter; starts as Layouter.DEFAULT_KEY.
   */
  private Object stageKey;
  private Layouter layouter;
  /**
   * Created anew at the start of each non-simple layoutGraph run; isFeasible and every refinement
   * loop read it, so none of them may run before it is set.
   */
  private LayoutSnapshot cancelCheck;
  /**
   * Receives the final edge filter through update at the end of layoutGraph, so it must be set
   * through setContext before a non-simple graph is laid out.
   */
  private LayoutContext context;

  /**
   * The default second layouter is a Config whose options use mode 3; applyWithMapper sets the
   * Config itself to mode 2 and to stageKey before each run.
   */
  public GraphArranger() {
    Config cfg = new Config();
    cfg.getOptions().setMode((byte) 3);
    layouter = cfg;

    stageKey = Layouter.DEFAULT_KEY;
  }

  /**
   * Accepts every context without inspecting it.
   */
  public boolean accepts(DecodeContext ctx) {
    return true;
  }

  /**
   * For each node keeps the incoming edge with the lowest weight; the strict comparison keeps the
   * first edge met on ties, so with the constant weight layoutGraph passes the result is each
   * node's first in-edge.
   */
  private static EdgeList pickMinEdges(GraphObject go, NodePredicate p) {
    EdgeList ml = new EdgeList();
    for (NodeCursor nc = go.nodes(); nc.valid(); nc.advance()) {
      Node2 n = nc.current();
      Edge me = null;
      for (EdgeCursor ec = n.inEdges(); ec.valid(); ec.advance()) {
        if (me == null || p.weight(me) > p.weight(ec.current())) {
          me = ec.current();
        }
      }
      ml.add(me);
    }
    return ml;
  }

  /**
   * Loads the collector with every edge of ctx outside the kept set, which is the starting state
   * each feasibility search expects.
   */
  private static void addEdgesNotIn(DecodeContext ctx, EdgeCollector e, Set es) {
    for (EdgeCursor ec = ctx.edges(); ec.valid(); ec.advance()) {
      if (!es.contains(ec.current())) {
        e.add(ec.current());
      }
    }
  }

  /**
   * Polls the snapshot before each test; the loops that call this check cancellation themselves.
   * nt is null for graphs of 300 or more nodes and for grouped graphs.
   */
  private boolean isFeasible(DecodeContext ctx, NodeTester nt) {
    cancelCheck.isCancelled();
    return FeasibilityTest.check(ctx, null, nt);
  }

  /**
   * Tries, for each node of ns, to replace its kept out-edge that np rejects with one of its
   * out-edges that np accepts, keeping a replacement whenever the feasibility test passes.
   */
  private void routeBundles(DecodeContext ctx, NodeStack ns, Set es, NodePredicate np, NodeTester nt) {
    NodeStack hm = new NodeStack();
    NodeMarks nm1 = FlagArrayFactory.nodeMarks();
    NodeMarks nm2 = FlagArrayFactory.nodeMarks();

    // nm1 maps each node to its candidate out-edges; nodes with a kept out-edge that np rejects go
    // to hm with that edge in nm2. With several such edges the last one met stays in nm2, and the
    // node is pushed once per edge.
    for (NodeCursor nc = ns.cursor(); nc.valid(); nc.advance()) {
      Node2 n = nc.current();
      EdgeList ml = new EdgeList();
      for (EdgeCursor ec = n.outEdges(); ec.valid(); ec.advance()) {
        Edge e = ec.current();
        if (np.test(e)) {
          ml.add(e);
          continue;
        }
        if (es.contains(e)) {
          hm.add(n);
          nm2.put(n, e);
        }
      }
      nm1.put(n, ml);
    }

    EdgeCollector collector = new EdgeCollector(ctx);
    addEdgesNotIn(ctx, collector, es);

    // Passes repeat until one makes no swap or the run is cancelled, since one swap can let
    // another pass the test.
    boolean flag = true;
    while (flag && !cancelCheck.isCancelled()) {
      flag = false;
      for (NodeCursor nc = hm.cursor(); nc.valid(); nc.advance()) {
        Node2 n = nc.current();
        Edge e = (Edge) nm2.get(n);
        EdgeList ml = (EdgeList) nm1.get(n);
        for (EdgeCursor ec = ml.cursor(); ec.valid(); ec.advance()) {
          Edge me = ec.current();
          // try the candidate edge in place of the kept one
          collector.remove(me);
          collector.add(e);
          boolean feasible = isFeasible(ctx, nt);
          collector.remove(e);
          // On success the candidate joins es, the node leaves hm and the old edge is deleted; the
          // break stops the scan because nm2 now names a deleted edge. On failure the candidate
          // goes back into the collector, restoring its state from before the trial.
          if (feasible) {
            es.add(me);
            hm.removeAt(nc);
            ctx.remove(e);
            flag = true;
            break;
          }
          collector.add(me);
        }
      }
    }
    collector.close();
  }

  /**
   * For each weak edge not already leaving node, tries replacing it with an edge from node to the
   * same target. The old edge is unlinked only during the test and relinked after; a passing
   * replacement joins es and the old edge is deleted, a failing one is deleted.
   */
  private void relaxNode(DecodeContext ctxt, EdgeList weakEdges, Node2 node, Set es, NodeTester nt) {
    EdgeCollector collector = new EdgeCollector(ctxt);
    addEdgesNotIn(ctxt, collector, es);

    boolean flag = true;
    while (flag && !cancelCheck.isCancelled()) {
      flag = false;
      for (EdgeCursor ec = weakEdges.cursor(); ec.valid(); ec.advance()) {
        Edge e = ec.current();
        if (e.source() != node) {
          ctxt.unlink(e);
          Edge me = ctxt.connect(node, e.target());
          boolean flag1 = isFeasible(ctxt, nt);
          ctxt.relink(e);
          if (flag1) {
            es.add(me);
            weakEdges.removeAt(ec);
            ctxt.remove(e);
            flag = true;
          } else {
            ctxt.remove(me);
          }
        }
      }
    }

    collector.close();
  }

  /**
   * A single greedy pass over edges accepted by np but not yet kept: each one is taken out of the
   * collector and kept if the test still passes. Accepted edges stay out, so later tests see every
   * earlier acceptance.
   */
  private void relaxSet(DecodeContext ctx, Set es, NodePredicate np, NodeTester nt) {
    EdgeList ml = new EdgeList();
    for (EdgeCursor ec = ctx.edges(); ec.valid(); ec.advance()) {
      Edge e = ec.current();
      if (np.test(e) && !es.contains(e)) {
        ml.add(e);
      }
    }

    EdgeCollector ec = new EdgeCollector(ctx);
    addEdgesNotIn(ctx, ec, es);

    for (EdgeCursor ecx = ml.cursor(); ecx.valid(); ecx.advance()) {
      Edge e = ecx.current();
      ec.remove(e);
      if (isFeasible(ctx, nt)) {
        es.add(e);
      } else {
        ec.add(e);
      }
    }
    ec.close();
  }

  public void layoutGraph(DecodeContext ctx) {
    if (new GraphInspector().isSimple(ctx)) {
      layoutCore(ctx);
      return;
    }

    cancelCheck = LayoutSnapshot.create(ctx);
    // Below 300 nodes the feasibility tester and all trial-and-error refinements are used; larger
    // graphs keep only the first kept set.
    boolean flag = (ctx.nodeCount() < 300);
    NodeTester nt = flag && !NodeGrouper.isGrouped(ctx)
       ? new NodeTester(ctx, null) : null;
    // The wrapper returns the key itself wherever the original mapper returns null; the original
    // is put back after compact.
    NodePredicate mapper1 = ctx.getProperty(LayoutKeys.MAPPER);
    NodePredicate mapper2 = null;
    if (mapper1 != null) {
      mapper2 = new LayoutFilter() {
        private final NodePredicate f1 = mapper1;

        public Object apply(Object key) {
          Object rv = f1.apply(key);
          return rv != null ? rv : key;
        }
      };
      ctx.setProperty(LayoutKeys.MAPPER, mapper2);
    }

    // em1 marks every edge present before the graph is changed; it limits refinement candidates
    // and later tells which edges to delete.
    EdgeMarks em1 = FlagArrayFactory.edgeMarks();
    for (EdgeCursor ec = ctx.edges(); ec.valid(); ec.advance()) {
      em1.mark(ec.current(), true);
    }

    Set es = new HashSet();
    // es collects the edges of groupable nodes; ec1 is null for grouped graphs, which closeQuietly
    // allows.
    EdgeCollector ec1 = collectUnmovable(ctx, es);
    EdgeList ml = new EdgeList();
    EdgeMarks em2 = FlagArrayFactory.edgeMarks();
    SubgraphFinder.markSubgraph(ctx, em2);
    EdgeCursor ec = ctx.edges();
    // Removes each edge that markSubgraph marked and records it in ml. Once the cursor is
    // exhausted em2 is replaced by fresh marks, so after the next loop it marks exactly the
    // removed edges.
    do {
      if (!ec.valid()) {
        em2 = FlagArrayFactory.edgeMarks();
        break;
      }
      Edge e = ec.current();
      if (em2.test(e)) {
        removeEdge(e, ctx);
        ml.add(e);
      }
      ec.advance();
    } while (true);

    for (EdgeCursor ec2 = ml.cursor(); ec2.valid(); ec2.advance()) {
      Edge e = ec2.current();
      em2.mark(e, true);
    }

    NodePredicate mapper3 = ctx.getProperty(StyleKeys.STYLE);
    StrokeStyler sa = new StyleAdjuster();
    // Removed edges get mirrored copies of their styles while all others fall back to the original
    // mapper; sa.begin here is paired with sa.end after layoutCore under the same condition.
    if (mapper3 != null && !ml.isEmpty()) {
      sa.begin(ctx);
      ValueMap c2 = FlagArrayFactory.valueMap();
      for (EdgeCursor ec3 = ml.cursor(); ec3.valid(); ec3.advance()) {
        Edge e = ec3.current();
        c2.put(e, copyStyles((Style[]) mapper3.apply(e)));
      }
      final EdgeMarks ek = em2;
      final ValueMap m = c2;
      final NodePredicate f2 = mapper3;
      ctx.setProperty(StyleKeys.STYLE, new LayoutFilter() {
        private final EdgeMarks marks = ek;
        private final ValueMap values = m;
        private final NodePredicate fallback = f2;

        public Object apply(Object key) {
          return marks.test(key)
             ? values.get(key) : fallback.apply(key);
        }
      });
    }

    NodeStack ns1 = new NodeStack();
    EdgeList ml2 = new EdgeList();
    for (NodeCursor nc = ctx.nodes(); nc.valid(); nc.advance()) {
      Node2 n = nc.current();
      // For each node without incoming edges, tries an edge to it from another parent of one of
      // its children. In a directed context that edge is deleted at once and the search goes on,
      // so flag1 stays false and every such node lands in ns1; otherwise the first link is kept in
      // ml2 for relaxNode.
      if (n.inDegree() == 0) {
        // link the root to another parent of one of its children
        boolean flag1 = false;
        for (NodeCursor nc2 = n.successors(); nc2.valid(); nc2.advance()) {
          if (flag1) break;
          Node2 n2 = nc2.current();
          for (NodeCursor nc3 = n2.predecessors(); nc3.valid(); nc3.advance()) {
            if (flag1) break;
            Node2 n3 = nc3.current();
            if (n3 == n) continue;
            Edge e = ctx.connect(n3, n);
            if (Orientation.isDirected(ctx)) {
              ctx.remove(e);
            } else {
              ml2.add(e);
              flag1 = true;
            }
          }
        }
        if (!flag1) {
          ns1.add(n);
        }
      }
    }
    Node2 node;
    // Several unlinked roots get one new node connected to each, deleted at the end; a single root
    // serves as that node itself.
    if (ns1.size() > 1) {
      node = ctx.createNode();
    } else {
      node = ns1.first();
    }

    if (ns1.size() > 1) {
      for (NodeCursor nc = ns1.cursor(); nc.valid(); nc.advance()) {
        Node2 n = nc.current();
        ctx.connect(node, n);
      }
    }
    // One incoming edge per node forms the first kept set; ec4 holds every other edge only while
    // Context.collectNodes runs.
    EdgeList minEdges = pickMinEdges(ctx, FlagMapper.constant(new Integer(1)));
    EdgeCollector ec4 = new EdgeCollector(ctx);
    Set minSet = new HashSet(minEdges);
    for (EdgeCursor ecm = ctx.edges(); ecm.valid(); ecm.advance()) {
      Edge e = ecm.current();
      if (!minSet.contains(e)) {
        ec4.add(e);
      }
    }
    NodeStack ns2 = Context.collectNodes(ctx, true);
    ec4.close();
    Set es2 = new HashSet(minEdges);

    // With no clear hub a new central node is created; either way every other node of ns2 gets an
    // edge to it, which joins es2.
    Node2 center = findCentralNode(ns2);
    Node2 central = center == null ? ctx.createNode() : null;
    EdgeList addedEdges = collectNeighbors((center == null ? central : center), ns2, ctx, es2);

    // Only when a hub was found and the graph is small: an edge from the hub to a new node joins
    // es2, then each edge collectNeighbors had to add is tried redirected from its source to the
    // new node, keeping the redirect where the test passes.
    if (central == null && flag) {
      if (!cancelCheck.isCancelled()) {
        central = ctx.createNode();
        es2.add(ctx.connect(center, central));
        addEdgesNotIn(ctx, ec4, es2);

        boolean flag1 = true;
        while (flag1 && !cancelCheck.isCancelled()) {
          flag1 = false;
          for (EdgeCursor ec5 = addedEdges.cursor(); ec5.valid(); ec5.advance()) {
            Edge e = ec5.current();
            ec4.add(e);
            Edge me = ctx.connect(e.source(), central);
            boolean feasible = isFeasible(ctx, nt);
            ec4.remove(e);
            if (feasible) {
              ctx.remove(e);
              addedEdges.removeAt(ec5);
              es2.add(me);
              flag1 = true;
            } else {
              ctx.remove(me);
            }
          }
          ec4.close();
        }
      }
    }

    // Chains of the one-in-edge set are bundled and selected bundle edges join es2; edges running
    // against a chain's order are removed into ml.
    mergeBundles(ctx, ml, es2, findBundles(ctx, minSet));

    // The refinements run in this order, each on es2 as the previous one left it; routeBundles and
    // relaxSet only consider edges marked in em1.
    if (flag && !cancelCheck.isCancelled()) {
      routeBundles(ctx, ns2, es2, em1, nt);
      relaxNode(ctx, ml2, node, es2, nt);
      relaxSet(ctx, es2, em1, nt);
    }
    addEdgesNotIn(ctx, ec4, es2);
    NodePredicate endMapper = ctx.getProperty(PortKeys.SOURCE_PORT),
        startMapper = ctx.getProperty(PortKeys.TARGET_PORT);
    // Edges in ml, marked in em2, read their port from the opposite end's mapper during
    // layoutCore; both mappers are restored or removed afterwards.
    if ((endMapper != null || startMapper != null)
       && !ml.isEmpty()) {
      ctx.setProperty(PortKeys.SOURCE_PORT, combineMappers(em2, endMapper, startMapper));
      ctx.setProperty(PortKeys.TARGET_PORT, combineMappers(em2, startMapper, endMapper));
    }
    NodePredicate endMarker = ctx.getProperty(PortKeys.SOURCE_ARROW),
        startMarker = ctx.getProperty(PortKeys.TARGET_ARROW);
    // Arrow mappers are swapped for the removed edges in the same way as the port mappers.
    if ((endMarker != null || startMarker != null)
       && !ml.isEmpty()) {
      ctx.setProperty(PortKeys.SOURCE_ARROW, combineMappers(em2, endMarker, startMarker));
      ctx.setProperty(PortKeys.TARGET_ARROW, combineMappers(em2, startMarker, endMarker));
    }

    layoutCore(ctx);
    ec4.close();
    // Restoring is needed only when ml is non-empty, because the mappers were replaced only then.
    if (!ml.isEmpty()) {
      if (endMapper != null) {
        ctx.setProperty(PortKeys.SOURCE_PORT, endMapper);
      } else {
        ctx.removeProperty(PortKeys.SOURCE_PORT);
      }
      if (startMapper != null) {
        ctx.setProperty(PortKeys.TARGET_PORT, startMapper);
      } else {
        ctx.removeProperty(PortKeys.TARGET_PORT);
      }
      if (endMarker != null) {
        ctx.setProperty(PortKeys.SOURCE_ARROW, endMarker);
      } else {
        ctx.removeProperty(PortKeys.SOURCE_ARROW);
      }
      if (startMarker != null) {
        ctx.setProperty(PortKeys.TARGET_ARROW, startMarker);
      } else {
        ctx.removeProperty(PortKeys.TARGET_ARROW);
      }
      if (mapper3 != null && !ml.isEmpty()) {
        ctx.setProperty(StyleKeys.STYLE, mapper3);
        sa.end(ctx);
      }
    }

    closeQuietly(ec1);
    compact(ctx);
    if (mapper1 != null) {
      ctx.setProperty(LayoutKeys.MAPPER, mapper1);
    }

    removeEdges(ctx, ml);
    // drop the edges added during this run
    for (EdgeCursor ec5 = ctx.edges(); ec5.valid(); ec5.advance()) {
      if (!em1.test(ec5.current())) {
        ctx.remove(ec5.current());
      }
    }
    // The common root is deleted only when it was created here, not when it is an existing node.
    if (ns1.size() > 1) {
      ctx.removeNode(node);
    }
    if (central != null) {
      ctx.removeNode(central);
    }

    // The filter accepts an edge when it is outside es2 or belongs to a groupable node; for
    // example a kept edge between two ungroupable nodes is rejected.
    final Set es3 = es, es4 = es2;
    LayoutFilter lf1 = new LayoutFilter() {
      private final Set marks = es4, fallback = es3;

      public boolean test(Object key) {
        return !marks.contains(key) || fallback.contains(key);
      }
    };

    // context must be set by now or update fails.
    applyWithMapper(ctx, lf1);
    context.update(lf1);
    if (nt != null) {
      nt.finish();
    }
  }

  /**
   * The style mapper must return an array for every removed edge; each entry is copied through
   * copyStyle into a new array.
   */
  private static Style[] copyStyles(Style[] sas) {
    Style[] sas2 = new Style[sas.length];
    for (int i = 0; i < sas.length; i++) {
      sas2[i] = copyStyle(sas[i]);
    }
    return sas2;
  }

  /**
   * Copies the stroke and, where set, adds flags from its arrow and curve state and turns its
   * angle by half a turn, for example 0 becomes Math.PI.
   */
  private static Style copyStyle(Style style) {
    Style s;
    StrokeStyle ss = style.getStroke();
    StrokeStyle ss2 = new StrokeStyle(ss);
    if (ss.isStartArrow()) {
      ss2.addFlag((byte) 1);
    } else if (ss.isEndArrow()) {
      ss2.addFlag((byte) 2);
    }

    if (ss.isCurved()) {
      if (ss.isSolid()) {
        ss2.setFlag((byte) -128);
      } else if (ss.isDashed()) {
        ss2.setFlag((byte) 64);
      }
    }

    if (ss.hasAngle()) {
      ss2.setAngle(ss.angle() + Math.PI);
    }

    s = new Style(style.getKey(), ss2);

    return s;
  }

  /**
   * Returns m3's value for keys marked in m1 and m2's value for all others, with null where the
   * chosen mapper is absent; for example combineMappers(em2, source, target) gives removed edges
   * the target value.
   */
  private static NodePredicate combineMappers(final NodePredicate m1, final NodePredicate m2, final NodePredicate m3) {
    return new LayoutFilter() {
      private final NodePredicate marks = m1, fallback = m3, other = m2;

      public Object apply(Object key) {
        return marks.test(key) ? (fallback == null
           ? null : fallback.apply(key)) : (other == null
           ? null : other.apply(key));
      }
    };
  }

  /**
   * Picks the node with the most predecessors inside ns, breaking ties by the larger in-degree
   * minus out-degree, and rejects it below half the other nodes. Example: with five nodes the
   * threshold is 2, so a hub with one inner predecessor yields null.
   */
  private Node2 findCentralNode(NodeStack ns) {
    Set ss = new HashSet(ns);
    int degree = 0;
    Node2 hub = null;
    for (NodeCursor nc = ns.cursor(); nc.valid(); nc.advance()) {
      Node2 n = nc.current();
      int degree2 = 0;
      for (NodeCursor nc2 = n.predecessors(); nc2.valid(); nc2.advance()) {
        if (ss.contains(nc2.current())) degree2++;
      }
      if (hub == null || degree2 > degree
         || degree2 == degree && n.inDegree() - n.outDegree() > hub.inDegree() - hub.outDegree()) {
        degree = degree2;
        hub = n;
      }
    }
    return degree < (ns.size() - 1) * .5 ? null : hub;
  }

  /**
   * Links every node of ns except center to it, reusing an existing edge where edgeTo finds one;
   * all these edges join out, and only the newly created ones are returned.
   */
  private EdgeList collectNeighbors(Node2 center, NodeStack ns, DecodeContext ctx, Set out) {
    EdgeList edges = new EdgeList();
    for (NodeCursor nc = ns.cursor(); nc.valid(); nc.advance()) {
      Node2 node = nc.current();
      if (!node.equals(center)) {
        Edge edge = node.edgeTo(center);
        if (edge == null) {
          edge = ctx.connect(node, center);
          edges.add(edge);
        }
        out.add(edge);
      }
    }
    return edges;
  }

  /**
   * Walks from each unvisited simple node backward and forward along edges of es, collecting each
   * maximal chain as a PathBundle. Endpoints are marked visited only where the chain ends; the
   * bundle's edges are all non-es edges with both ends on the chain.
   */
  private List findBundles(DecodeContext ctx, Set es) {
    List bundles = new ArrayList();
    Set hn = new HashSet();
    for (NodeCursor nc = ctx.nodes(); nc.valid(); nc.advance()) {
      Node2 n = nc.current();
      if (!hn.add(n) || !isSimpleNode(n, es)) {
        continue;
      }
      PathBundle pb = new PathBundle(n);
      if (countInSet(n, es) > 0) {
        Node2 p = findInEdge(n, es).source();
        while (countInSet(p, es) > 0 && isSimpleNode(p, es)) {
          hn.add(p);
          pb.addNode(p);
          p = findInEdge(p, es).source();
        }
        pb.addNode(p);
        if (countInSet(p, es) == 0) {
          hn.add(p);
        }
      }
      if (countOutSet(n, es) > 0) {
        Node2 p = findOutEdge(n, es).target();
        while (countOutSet(p, es) > 0 && isSimpleNode(p, es)) {
          hn.add(p);
          pb.appendNode(p);
          p = findOutEdge(p, es).target();
        }
        pb.appendNode(p);
        if (countOutSet(p, es) == 0) {
          hn.add(p);
        }
      }

      NodeStack nodes = pb.nodes();
      Set nodeSet = new HashSet(nodes);
      for (NodeCursor ncx = nodes.cursor(); ncx.valid(); ncx.advance()) {
        Node2 node = ncx.current();
        for (EdgeCursor ecx = node.allEdges(); ecx.valid(); ecx.advance()) {
          Edge edge = ecx.current();
          if (es.contains(edge)) {
            continue;
          }
          if (nodeSet.contains(edge.opposite(node))) {
            pb.addEdge(edge);
          }
        }
      }
      bundles.add(pb);
    }

    return bundles;
  }

  /**
   * A node is simple when it has at most one edge of es in each direction, so it can sit inside a
   * chain.
   */
  private static boolean isSimpleNode(Node2 node, Set es) {
    return countInSet(node, es) < 2 && countOutSet(node, es) < 2;
  }

  private static int countInSet(Node2 node, Set es) {
    int degree = 0;
    for (EdgeCursor ec = node.inEdges(); ec.valid(); ec.advance()) {
      if (es.contains(ec.current())) {
        degree += 1;
      }
    }
    return degree;
  }

  private static int countOutSet(Node2 node, Set es) {
    int degree = 0;
    for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance()) {
      if (es.contains(ec.current())) {
        degree += 1;
      }
    }
    return degree;
  }

  /**
   * Returns the first incoming edge in es, or null; callers call it only after countInSet found
   * one.
   */
  private static Edge findInEdge(Node2 node, Set es) {
    Edge ie = null;
    for (EdgeCursor ec = node.inEdges(); ec.valid(); ec.advance()) {
      Edge e = ec.current();
      if (es.contains(e)) {
        ie = e;
        break;
      }
    }
    return ie;
  }

  private static Edge findOutEdge(Node2 node, Set es) {
    Edge oe = null;
    for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance()) {
      Edge e = ec.current();
      if (es.contains(e)) {
        oe = e;
        break;
      }
    }
    return oe;
  }

  /**
   * Per bundle, builds a conflict graph with one node per bundle edge, spanning the chain indices
   * between its ends, and adds to es the edges whose conflict nodes CycleBasis.selectNodes
   * returns.
   */
  private void mergeBundles(DecodeContext ctx, EdgeList ml, Set es, List bundles) {
    for (Iterator iter = bundles.iterator(); iter.hasNext(); ) {
      PathBundle pb = (PathBundle) iter.next();
      // conflict graph: one node per bundle edge, linked where spans overlap
      GraphObject go = new GraphObject();
      EdgeList[] ae = new EdgeList[pb.nodes().size()];
      Map nodeMap = new HashMap(), edgeMap = new HashMap();
      for (EdgeCursor ec = pb.edges().cursor(); ec.valid(); ec.advance()) {
        Edge e = ec.current();
        Node2 nproto = go.createNode();
        nodeMap.put(nproto, e);
        edgeMap.put(e, nproto);
        int li = pb.indexOfNode(e.source());
        int ui = pb.indexOfNode(e.target());
        // An edge running against the chain order is removed from the graph into ml and its span
        // is normalised so that li is at most ui.
        if (li > ui) {
          removeEdge(e, ctx);
          ml.add(e);
          int tmp = li;
          li = ui;
          ui = tmp;
        }
        Set wroteEdges = new HashSet();
        for (int i = li; i <= ui; i++) {
          EdgeList el = ae[i];
          if (el != null) {
            for (EdgeCursor eci = el.cursor(); eci.valid(); eci.advance()) {
              Edge te = eci.current();
              // wroteEdges keeps an earlier edge that covers several indices of the span from
              // being linked more than once.
              if (!wroteEdges.add(te)) {
                continue;
              }
              // Edges sharing this edge's start or end index do not conflict. Example on chain
              // a,b,c,d: a to c spans 0 to 2 and b to d spans 1 to 3, so they are linked, while a
              // to c and a to d share index 0 and are not.
              if (pb.indexOfNode(te.source()) == li
                 || pb.indexOfNode(te.target()) == ui) {
                continue;
              }
              Node2 tnode =
                 (Node2) edgeMap.get(te);
              go.connect(nproto, tnode);
            }
          }

          if (el == null) {
            el = new EdgeList();
            ae[i] = el;
          }
          el.add(e);
        }
      }
      for (NodeCursor nc = CycleBasis.selectNodes(go).cursor(); nc.valid(); nc.advance()) {
        es.add((Edge) nodeMap.get(nc.current()));
      }
    }
  }

  private static void removeEdges(DecodeContext ctx, EdgeList ml) {
    if (ml != null && !ml.isEmpty()) {
      for (EdgeCursor ec = ml.cursor(); ec.valid(); ec.advance()) {
        removeEdge(ec.current(), ctx);
      }
    }
  }

  /**
   * The edge's layout data is taken from the context and released before the edge itself is
   * removed.
   */
  private static void removeEdge(Edge e, DecodeContext ctx) {
    Object ed = ctx.takeData(e);
    NodeBounds.release(ed);
    ctx.removeEdge(e);
  }

  /**
   * Only for ungrouped graphs: the edges of every node NodeGrouper calls groupable go into es and
   * the node into the returned collector; grouped graphs yield null.
   */
  private static EdgeCollector collectUnmovable(DecodeContext ctx, Set es) {
    EdgeCollector ec = null;
    if (!NodeGrouper.isGrouped(ctx)) {
      ec = new EdgeCollector(ctx);
      NodeGrouper ng = new NodeGrouper(ctx);
      for (NodeCursor nc = ctx.nodes(); nc.valid(); nc.advance()) {
        Node2 n = nc.current();
        if (ng.isGroupable(n)) {
          for (EdgeCursor ec2 = n.allEdges(); ec2.valid(); ec2.advance()) {
            es.add(ec2.current());
          }
          ec.addNode(n);
        }
      }
      ng.finish();
    }

    return ec;
  }

  private static void closeQuietly(EdgeCollector ec) {
    if (ec != null) {
      ec.close();
    }
  }

  /**
   * Runs a BoundsLayouter whose bounds function measures the whole graph afresh for every node it
   * asks about.
   */
  protected void compact(DecodeContext ctx) {
    BoundsLayouter bl = new BoundsLayouter(BoundsLayouter.DEFAULT_MODE);
    bl.setFlag(false);
    bl.setBounds(new BoundsFunction() {
      public Rectangle2D bounds(DecodeContext ctx, Node2 node, NodeStack ns) {
        Rectangle2D rc = NodeBounds.measure(ctx, ctx.nodes(), ctx.edges(), false, false, true);
        return NodeTester.boundsOf(ctx, node, rc.getX(), rc.getY(), rc.getWidth(), rc.getHeight());
      }
    });
    bl.layoutGraph(ctx);
  }

  /**
   * Installs np under stageKey for the second layouter and afterwards removes it, putting back the
   * previous value only if there was one.
   */
  protected void applyWithMapper(DecodeContext ctx, NodePredicate np) {
    NodePredicate nm1 = null;
    if (stageKey != null) {
      nm1 = ctx.getProperty(stageKey);
      ctx.setProperty(stageKey, np);
    }
    if (layouter instanceof Config) {
      Config config = (Config) layouter;
      config.setMode((byte) 2);
      config.setKey(stageKey);
    }
    layouter.layoutGraph(ctx);
    ctx.removeProperty(stageKey);
    if (nm1 != null) {
      ctx.setProperty(stageKey, nm1);
    }
  }

  LayoutContext getContext() {
    return context;
  }

  void setContext(LayoutContext context) {
    this.context = context;
  }

  public Layouter getLayouter() {
    return layouter;
  }

  public void setLayouter(Layouter layouter) {
    this.layouter = layouter;
  }

  public Object getStageKey() {
    return stageKey;
  }

  public void setStageKey(Object stageKey) {
    this.stageKey = stageKey;
  }

  /**
   * Ordered nodes of one chain together with the non-chain edges joining two of its nodes.
   */
  private static class PathBundle {
    private final NodeStack nodeList = new NodeStack();
    private final EdgeList edgeList = new EdgeList();
    private final Set edgeSet = new HashSet();

    public PathBundle(Node2 initialNode) {
      nodeList.add(initialNode);
    }

    /**
     * Used for predecessors during the backward walk so they come before the starting node;
     * appendNode serves the forward walk.
     */
    public void addNode(Node2 node) {
      nodeList.insert(node);
    }

    public void appendNode(Node2 node) {
      nodeList.append(node);
    }

    public NodeStack nodes() {
      return nodeList;
    }

    public void addEdge(Edge edge) {
      // The set drops duplicates, since the edge scan visits each edge from both of its ends.
      if (edgeSet.add(edge)) edgeList.add(edge);
    }

    public EdgeList edges() {
      return edgeList;
    }

    public int indexOfNode(Node2 node) {
      return nodeList.indexOf(node);
    }
  }

  /**
   * Adds a flag to rounded or smooth strokes after the base adjustment, rounded taking precedence.
   */
  private static class StyleAdjuster extends StrokeStyler {
    protected StrokeStyle adjustStroke(StrokeStyle ss) {
      ss = super.adjustStroke(ss);
      if (ss.isRounded()) {
        ss.addFlag((byte) 1);
      } else if (ss.isSmooth()) {
        ss.addFlag((byte) 2);
      }
      return ss;
    }
  }
}
