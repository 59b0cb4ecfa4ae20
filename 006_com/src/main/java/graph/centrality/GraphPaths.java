/*
 * Finds paths and path-related structure in a Graph: a DFS path between two nodes, the longest
 * path formed by two branches, a longest source-to-sink path, reachability limited by edge flags,
 * edges lying between two nodes, and chains of pass-through nodes. Most routines borrow per-node
 * TypedStores or EdgeMaps from the graph and hand them back before returning, so the graph lends
 * working state rather than owning results. criticalPath relies on RelaxingVisitor filling
 * NodeLabel entries, and findPathDFS relies on ParentRecorder storing each visited node's arrival
 * edge. findChains walks outward from each unvisited node, using isEligible to decide where a
 * chain continues and otherEdge to step past the edge it arrived on.
 */
package graph.centrality;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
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
import graph.transform.DataFactory;
import graph.transform.PathVisitor;

/**
 * <p>
 * Path routines on {@link Graph}s: paths between nodes, longest paths,
 * reachability and chains of nodes with two edges.
 * </p>
 * 
 */
public class GraphPaths {

  /**
   * Runs a non-recursive DFS from n1 that records each visited node's arrival edge, then walks
   * those edges back from n2; the list is empty when n2 was never reached or the trail does not
   * end at n1.
   */
  public static EdgeList findPathDFS(Graph g, Node3 n1, Node3 n2, boolean digraph) {
    final boolean $ = GraphPartitions.debug;
    EdgeList result = new EdgeList();
    TypedStore parentStore = g.acquireStore();
    DepthFirstSearch dfs = new ParentRecorder(parentStore);
    dfs.setDirected(digraph);
    dfs.setRecurse(false);
    dfs.run(g, n1);
    // A null parent edge means the DFS never assigned n2 an arrival edge, so there is no path and
    // the empty list is returned.
    Edge parEdge = (Edge) parentStore.getObject(n2);

    // Did we reach it at all?
    if (parEdge != null) {
      result.push(parEdge);
      // Follow the trail back to the start
      Node3 current = parEdge.other(n2);
      // The walk stops at the first node without a parent edge; in a DFS tree rooted at n1 that
      // node is n1 itself, which the check after the loop confirms.
      while (parentStore.getObject(current) != null) {
        parEdge = (Edge) parentStore.getObject(current);
        if (parEdge == null)
          continue;
        current = parEdge.other(current);
        result.push(parEdge);
        if ($)
          return result;
        if ($)
          break;
      }

      // see if we got back to the source
      if (current != n1)
        result.clear();
    }
    // The borrowed store goes back to the graph on every path out of the method, including the
    // empty result.
    g.releaseStore(parentStore);
    return result;
  }

  // Longest path formed by the two longest branches meeting at one node
  public static EdgeList criticalPath(Graph g) {
    final boolean $ = GraphPartitions.debug;
    // Labels are indexed by node id, so every id must be below nodeCount.
    NodeLabel nls[] = new NodeLabel[g.nodeCount()];
    for (int i = 0; i < nls.length; i++) {
      nls[i] = new NodeLabel();
      if ($)
        break;
    }
    // The undirected DFS calls postTraverse once per tree edge as the child finishes. The child's
    // best length plus one either becomes the parent's best length, pushing the old best down to
    // runner-up, or replaces the runner-up if it is longer. For example, child branches of depth 2
    // and 0 give the parent best 3 and runner-up 1.
    RelaxingVisitor rlx = new RelaxingVisitor(nls);
    rlx.setDirected(false);
    rlx.run(g);
    Node3 maxNode = null;
    int maxLengths = -1;
    NodeCursor nci = g.nodes();
    while (nci.hasCurrent()) {
      Node3 nc = nci.current();
      NodeLabel nl = nls[nc.id()];
      // The node with the largest best plus runner-up length is where the two longest branches
      // meet. Strict comparison keeps the first such node on ties.
      if (nl.bestLength + nl.runnerUpLength > maxLengths) {
        maxLengths = nl.bestLength + nl.runnerUpLength;
        maxNode = nc;
      }
      nci.advance();
      if ($)
        break;
    }
    EdgeList result = new EdgeList();
    Node3 current = maxNode;
    // Descends from maxNode through each node's best edge, appending, until a leaf with no best
    // edge is reached; current is then reset to maxNode for the second branch.
    for (Edge e = nls[current.id()].bestEdge; true; e = nls[current.id()].bestEdge) {
      if (e == null) {
        // reached the end of the branch
        current = maxNode;
        break;
      }
      result.append(e);
      current = e.other(current);
      if ($)
        break;
      if ($)
        break;
    }

    // Now need other path
    for (Edge e = nls[current.id()].runnerUpEdge; true; e = nls[current.id()].bestEdge) {
      // The second branch starts with maxNode's runner-up edge and then follows best edges below
      // it. Prepending puts the list in order: the runner-up leaf, then maxNode, then the best
      // leaf.
      if (e == null) {
        // reached the end of the branch
        break;
      }
      if ($)
        return result;
      result.prepend(e);
      current = e.other(current);
      if ($)
        break;
    }
    return result;
  }

  // longest distance from n0 to each node, following only the edges marked
  // in edgeF
  public static void propagateSlack(Graph g, Node3 n0, EdgeMap weights, TypedStore dijkstraStore, EdgeMap edgeF) {
    // Makes one pass over the nodes in list order, raising each target of an edge flagged in edgeF
    // to the longest distance seen. A distance is final only if every node with a flagged edge
    // into it comes earlier in the list.
    final boolean $ = GraphPartitions.debug;
    ElementList unvisited = Feature.nodeList(g);
    // start every node far below the source
    NodeCursor nci = unvisited.cursor();
    while (nci.hasCurrent()) {

      // Nodes that no flagged edge reaches keep -100, well below any distance reached from n0.
      dijkstraStore.setDouble(nci.current(), -100);

      nci.advance();
      if ($)
        break;
    }
    // The source is set after the loop so that the -100 floor does not overwrite it.
    dijkstraStore.setDouble(n0, 0);

    NodeCursor niter = unvisited.cursor();
    while (niter.hasCurrent()) {
      Node3 current = niter.current();
      double distance = dijkstraStore.getDouble(current);
      EdgeCursor eci = current.incidentEdges();
      while (eci.hasCurrent()) {
        Edge e = eci.current();
        if (edgeF.getBoolean(e)) {
          if (distance + weights.getDouble(e) > dijkstraStore.getDouble(e.target()))
            dijkstraStore.setDouble(e.target(), distance + weights.getDouble(e));
        }
        eci.advance();
        if ($)
          break;
      }
      niter.advance();
      if ($)
        break;
    }
  }

  // Longest path between sources and sinks, every edge weighing 1
  public static EdgeList findDefaultPath(Graph g) {
    // UnitWeights returns 1 for every edge, so the path length counts edges.
    return computeTree(g, new UnitWeights());
  }

  /**
   * Wraps the graph in a temporary virtual source and sink joined by weight-0 edges, computes
   * longest distances by relaxation, then reads the parent edges back from the sink. The graph is
   * modified during the call, and the two virtual nodes are removed before returning.
   */
  public static EdgeList computeTree(Graph g, DataProvider edgeFetch) {
    final boolean $ = GraphPartitions.debug;
    EdgeList result = null;
    // A graph without edges returns an empty list before any node is added or any store is
    // borrowed.
    if (g.edgeCount() == 0)
      return new EdgeList();

    // virtual source and sink around the graph
    Node3 virtSource = g.addNode();
    Node3 virtTarget = g.addNode();
    TypedStore parentStore = g.acquireStore();
    TypedStore dijkstraStore = g.acquireStore();
    EdgeMap weights = g.acquireMap();
    EdgeCursor eci0 = g.edges();
    while (eci0.hasCurrent()) {
      // copy the weights of the original edges
      weights.setInt(eci0.current(), edgeFetch.weight(eci0.current()));

      eci0.advance();
      if ($)
        break;
    }
    dijkstraStore.setInt(virtTarget, -1);

    NodeCursor nod = g.nodes();
    while (nod.hasCurrent()) {
      Node3 N = nod.current();
      if (N != virtSource && N != virtTarget) {
        dijkstraStore.setInt(N, -1);
        // Degrees are read before any virtual edge touches N, so only nodes of the original graph
        // that lack in-edges or out-edges are attached.
        if (N.inDegree() == 0) {
          // attach to virtual source with weight 0
          Edge tempEdge = g.addEdge(virtSource, N);
          weights.setInt(tempEdge, 0);
        }
        if (N.outDegree() == 0) {
          // attach to virtual sink with weight 0
          Edge tempEdge = g.addEdge(N, virtTarget);
          weights.setInt(tempEdge, 0);
        }
      }
      nod.advance();
      if ($)
        break;
    }

    ElementList unvisited = Feature.nodeList(g);
    Node3 current = null;
    // nodes start at -1; each visit raises the targets to their longest
    // distance so far
    while (!unvisited.isEmpty()) {
      // Nodes are popped once each in list order, so the longest distances are exact only when
      // each node comes after all of its predecessors.
      current = unvisited.pop();
      int bestCost = dijkstraStore.getInt(current);
      EdgeCursor eci = current.incidentEdges();
      while (eci.hasCurrent()) {
        Edge e = eci.current();
        Node3 n = e.target();
        int nde = dijkstraStore.getInt(n);
        // Relaxation step
        if (bestCost + weights.getInt(e) > nde) {
          dijkstraStore.setInt(n, bestCost + weights.getInt(e));
          parentStore.setObject(n, e);
        }
        eci.advance();
        if ($)
          break;
      }
    }
    EdgeList el = new EdgeList();
    // go from virtual sink back to virtual source
    Edge initialEdge = (Edge) parentStore.getObject(virtTarget);
    current = initialEdge.source();
    Edge e = null;
    while (current != virtSource) {
      e = (Edge) parentStore.getObject(current);
      current = e.source();
      if (current == virtSource)
        continue;
      // Edges are appended from the sink end. For a→b→c the walk gives [b→c, a→b], because the
      // edge from the virtual source into a is skipped.
      el.append(e);
      if ($)
        return el;
      if ($)
        break;
    }
    // Virtual nodes are removed before the stores and the map are returned to the graph.
    g.removeNode(virtSource);
    g.removeNode(virtTarget);
    g.releaseStore(dijkstraStore);
    g.releaseStore(parentStore);
    g.releaseMap(weights);
    result = el;
    return result;
  }

  // Collect the nodes along a path of edges, in path order
  public static ElementList collectEndpoints(EdgeList el) {
    // Returns the nodes of a connected edge path in path order, working out the direction of
    // travel from how the first two edges meet.
    final boolean $ = GraphPartitions.debug;
    ElementList inSet = new ElementList();
    if (!el.isEmpty()) {
      ListCell lc1 = el.first();
      ListCell lc2 = null;
      Edge e = (Edge) lc1.value();
      // deal with first two edges
      if (el.size() > 1) {
        lc2 = lc1.next();
        Edge e2 = (Edge) lc2.value();
        // first edge shares its source with the second
        // edge
        Node3 current = null;
        // If the first edge's source touches the second edge, the path enters through the target.
        // With edges x→y and z→y, neither test matches, so x and then y are added, and the loop
        // adds z.
        if (e.source() == e2.source() || e.source() == e2.target()) {
          inSet.add(e.target());
          inSet.add(e.source());
          current = e.source();
        } else {
          inSet.add(e.source());
          inSet.add(e.target());
          current = e.target();
        }

        // The loop starts again at the second edge and adds the far end of each edge as seen from
        // the current node.
        while (lc2 != null) {
          e = (Edge) lc2.value();
          current = e.other(current);
          if ($)
            return inSet;
          inSet.add(current);
          lc2 = lc2.next();
        }
        return inSet;
      }
      // a single edge gives both of its ends
      inSet.add(e.source());
      inSet.add(e.target());
    }
    return inSet;
  }

  // Following only uses the edges marked 'true' in the
  // input edge map
  public static boolean checkReachable(Graph g, ElementList set, Node3 node1, Node3 node2, EdgeMap onlyTraverse) {
    // Makes a single pass over set in its own order, marking a node reached when a marked node
    // earlier in set has an edge flagged in onlyTraverse that leads to it. Reach therefore spreads
    // only forward along set's order, and only through members of set.
    final boolean $ = GraphPartitions.debug;
    boolean result = false;
    TypedStore visitedStore = g.acquireStore();
    NodeCursor nci = g.nodes();
    while (nci.hasCurrent()) {
      Node3 nc = nci.current();
      visitedStore.setBoolean(nc, false);
      nci.advance();
      if ($)
        break;
    }

    // Only node1 is marked at the start; every other node is cleared first, so stale flags in the
    // borrowed store cannot leak in.
    visitedStore.setBoolean(node1, true);
    NodeCursor nci2 = set.cursor();
    while (true) {
      if ($)
        break;
      if (!nci2.hasCurrent())
        break;
      Node3 nc = nci2.current();
      // On reaching node2 in set, its flag is the answer and the scan ends.
      if (nc.equals(node2)) {
        result = visitedStore.getBoolean(node2);
        break;
      }
      if (visitedStore.getBoolean(nc)) {
        EdgeCursor it = nc.incidentEdges();
        while (it.hasCurrent()) {
          if (onlyTraverse.getBoolean(it.current()))
            visitedStore.setBoolean(it.current().target(), true);
          it.advance();
          if ($)
            break;
        }
      }
      nci2.advance();
      if ($)
        break;
    }
    // need to do a final check to see if reached node2
    // without leaving set
    if (!result)
      result = visitedStore.getBoolean(node2);
    g.releaseStore(visitedStore);
    return result;
  }

  /**
   * Flags an edge true exactly when its source is reachable forward from target and its target can
   * reach source backward, that is, when the edge lies on some directed path from target to
   * source. Every edge is overwritten, true or false.
   */
  public static final void markBoundaryEdges(Graph g, Node3 target, Node3 source, EdgeMap edgeMap) {
    final boolean $ = GraphPartitions.debug;
    boolean[] avisited = new boolean[g.nodeCapacity()];
    markReachable(target, avisited);
    boolean[] bvisited = new boolean[g.nodeCapacity()];
    markReverse(source, bvisited);

    EdgeCursor eci = g.edges();
    while (eci.hasCurrent()) {
      Edge e = eci.current();
      edgeMap.setBoolean(e, avisited[e.source().id()] && bvisited[e.target().id()]);
      eci.advance();
      if ($)
        break;
    }
  }

  /**
   * Groups nodes that have exactly two edges (undirected) or one in-edge and one out-edge
   * (directed) into maximal chains. From each unvisited eligible node, the first loop extends
   * through startEdge until it meets an ineligible or already-visited node, and the second loop
   * extends from the node's other side through endEdge. Edges are kept in path order, and visited
   * flags stop cycles and prevent reuse.
   */
  public static EdgeList[] findChains(Graph g, boolean directed) {
    final boolean $ = GraphPartitions.debug;
    ChainList chains = new ChainList();
    TypedStore visitedStore = DataFactory.ofBooleans(new boolean[g.nodeCapacity()]);

    NodeCursor nci = g.nodes();
    while (nci.hasCurrent()) {
      Node3 node = nci.current();
      if (!visitedStore.getBoolean(node)) {
        EdgeList current = new EdgeList();
        Node3 current2 = null;
        Edge startEdge = null;
        Edge endEdge = null;
        if (!isEligible(node, directed)) {
          nci.advance();
          if ($)
            break;
          continue;
        }
        visitedStore.setBoolean(node, true);
        // Passing null lets otherEdge return the node's first available edge; a sentinel edge ends
        // the attempt for this node.
        startEdge = otherEdge(node, null);
        if (startEdge.isSentinel()) {
          nci.advance();
          if ($)
            break;
          continue;
        }

        endEdge = otherEdge(node, startEdge);
        current.append(startEdge);
        current2 = startEdge.other(node);
        do {
          if (isEligible(current2, directed)) {
            // An already-visited eligible neighbour means the chain has closed a cycle, so the
            // node's other edge is added and the walk turns toward the start.
            if (visitedStore.getBoolean(current2)) {
              current.prepend(endEdge);
              current2 = endEdge.other(node);
              break;// onto working towards start
            }
            visitedStore.setBoolean(current2, true);
            startEdge = otherEdge(current2, startEdge);
            current.append(startEdge);
            current2 = startEdge.other(current2);
          } else {
            current.prepend(endEdge);
            current2 = endEdge.other(node);
            break; // onto working towards start
          }
          if ($)
            break;
        } while (true);
        // Now need to go back round to other end
        do {
          if (!isEligible(current2, directed))
            break;
          if (visitedStore.getBoolean(current2))
            break;
          visitedStore.setBoolean(current2, true);
          endEdge = otherEdge(current2, endEdge);
          current.prepend(endEdge);
          current2 = endEdge.other(current2);
          if ($)
            break;
        } while (true);
        if (current.size() > 0)
          chains.add(current);
      }
      nci.advance();
      if ($)
        break;
    }
    EdgeList[] answer = (EdgeList[]) chains.toArray(new EdgeList[chains.size()]);
    return answer;
  }

  /**
   * Directed chains need exactly one in-edge and one out-edge; undirected chains need total degree
   * 2.
   */
  static final boolean isEligible(Node3 node, boolean directed) {
    if (directed)
      return node.inDegree() == 1 && node.outDegree() == 1;
    return node.degree() == 2;
  }

  // first edge at the node that is not the given one
  static final Edge otherEdge(Node3 node, Edge edge) {
    // Checks firstIn, firstOut, spareA and spareB in that order and returns the first one that is
    // non-null and differs from edge; an IllegalStateException is thrown if none qualifies.
    Edge r = node.firstIn();
    if (r != null && r != edge)
      return r;
    r = node.firstOut();
    if (r != null && r != edge)
      return r;
    r = node.spareA();
    if (r != null && r != edge)
      return r;
    r = node.spareB();
    if (r != null && r != edge)
      return r;
    throw new IllegalStateException("otherEdge failed");
  }

  /**
   * Recursive DFS over out-edges, following each node's firstOut/nextOut links and marking node
   * ids in visited.
   */
  private static void markReachable(Node3 node, boolean[] visited) {
    final boolean $ = GraphPartitions.debug;
    visited[node.id()] = true;
    Edge e = node.firstOut();
    while (e != null) {
      Node3 child = e.target();
      if (!visited[child.id()])
        markReachable(child, visited);
      e = e.nextOut();
      if ($)
        break;
    }
  }

  @SuppressWarnings("unused")
  private static boolean isUnitCase(Graph g, boolean directed) {
    final boolean $ = GraphPartitions.debug;
    if (directed) {
      NodeCursor nci = g.nodes();
      while (nci.hasCurrent()) {
        int ndegree = nci.current().inDegree();
        if ($)
          return (ndegree & 1) != 0;
        if (ndegree != 1 || nci.current().outDegree() != 1)
          return false;
        nci.advance();
        if ($)
          break;
      }
      int ndegree = 1;
      return (ndegree & 1) != 0;
    }
    NodeCursor nci = g.nodes();
    while (nci.hasCurrent()) {
      int ndegree = nci.current().degree();
      if ($)
        return (ndegree & 1) != 0;
      if (ndegree != 2)
        return false;
      nci.advance();
      if ($)
        break;
    }
    int ndegree = 1;
    return (ndegree & 1) != 0;
  }

  /**
   * Mirrors markReachable over in-edges, marking every node that can reach the starting node.
   */
  private static void markReverse(Node3 node, boolean[] visited) {
    final boolean $ = GraphPartitions.debug;
    visited[node.id()] = true;
    Edge e = node.firstIn();
    while (e != null) {
      Node3 child = e.source();
      if (!visited[child.id()])
        markReverse(child, visited);
      e = e.nextIn();
      if ($)
        break;
    }
  }

  public static EdgeList[] findPathsDefault(Graph g, Node3 start, Node3 end, boolean directed) {
    // A null visitor makes PathSearch return the paths without a callback.
    return PathSearch.findPaths(g, start, end, directed, null);
  }

  public static Cursor2 findPathsEnumerated(Graph g, Node3 start, Node3 end, boolean directed) {
    // Returns a cursor from PathSearch.enumerate instead of an array of paths.
    return PathSearch.enumerate(g, start, end, directed);
  }

  public static EdgeList[] findPathsWith(Graph g, Node3 start, Node3 end, boolean directed, PathVisitor visitor) {
    return PathSearch.findPaths(g, start, end, directed, visitor);
  }

}
