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
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.ArrayUtil;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;
import graph.transform.ObjectHeap;
import b.i.a.DijkstraFrontier;
import b.i.a.PriorityFrontier;

/**
 * Algorithms for shortest paths.
 */

public class ShortestPaths { 

  private ShortestPaths() { }

  /**
   * Calculates shortest paths using a breadth-first search.
   * @param g  The graph.
   * @param s  The start node.
   * @param d  If true, the graph is directed.
   * @param dist The distance from the start node to each node.
   */

  public static void hopDistances(Graph g, Node3 s, boolean d, double[] dist) {
    hopDistancesWithEdges(g, s, d, dist, new Edge[g.nodeCount()]);
  }

  /**
   * Calculates shortest paths using a breadth-first search.
   * @param g       The graph.
   * @param s       The start node.
   * @param d       If true, the graph is directed.
   * @param vl     The distance from the start node to each node.
   * @param predEdge The edge reaching each node on a shortest path.
   */

  public static void hopDistancesWithEdges(Graph g, Node3 s, boolean d, double[] vl, Edge[] predEdge) {
    int nElements = g.nodeCount();
    // Each node is pushed at most once, because a node is pushed only while its predEdge entry is
    // null.
    ObjectHeap frontier = new ObjectHeap(nElements+1);
    for(int i=0;i < nElements;++i) {
      predEdge[i] = null;
      vl[i] = Double.POSITIVE_INFINITY;
    }
    vl[s.index()] = 0;
    // marks the start node as visited
    predEdge[s.index()] = g.firstEdge();
    // The hop counts rely on pop returning nodes in the order they were pushed.
    frontier.push(s);
    while (!frontier.isEmpty()) {
      Node3 curNode = (Node3) frontier.pop();
      double nextDist = vl[curNode.index()]+1;
      for (Edge succ0 = curNode.firstOutEdge(); succ0 != null;
	   succ0 = succ0.nextOutEdge()) {
        Node3 succ = succ0.target();
        int index = succ.index();
        // A null entry means the node is not yet reached. The first visit fixes its distance at
        // one more than its parent's.
        if (predEdge[index] == null) {
          predEdge[index] = succ0;
          vl[index] = nextDist;
          frontier.push(succ); 
        }
      }
      if (d) continue;
      for (Edge pred0 = curNode.firstInEdge(); pred0 != null;
	   pred0 = pred0.nextInEdge()) {
        Node3 pred = pred0.source();
        int index = pred.index();
        if (predEdge[index] == null) {
          predEdge[index] = pred0;
          vl[index] = nextDist;
          frontier.push(pred); 
        }
      }
    } 
    // The start reports no predecessor edge. Unreached nodes keep infinity and null.
    predEdge[s.index()] = null;
  } 

  /**
   * Calculates shortest paths using a breadth-first search.
   * @param g    The graph.
   * @param s    The start node.
   * @param d    If true, the graph is directed.
   * @param dMap The distance from the start node to each node.
   * @param pMap The edge reaching each node on a shortest path.
   */

  public static void hopLabels(Graph g, Node3 s, boolean d, TypedStore dMap, TypedStore pMap) {
    double[] vl = newVertexArray(g);
    Edge[] predEdge = newEdgeArray(g);
    hopDistancesWithEdges(g, s, d, vl, predEdge);
    storeVertexCosts(g, vl, dMap);
    storeEdgeTargets(g, predEdge, pMap);
  }

  /**
   * Calculates shortest paths in a directed acyclic graph.
   * @param g    The graph (directed acyclic graph).
   * @param s    The start node.
   * @param el   The cost of each edge.
   * @param vl   The distance from the start node to each node.
   * @return  False if the graph is not acyclic.
   */

  public static boolean hasShortestPaths(Graph g, Node3 s, double[] el, double[] vl) {
    return hasShortestPathsWithEdges(g, s, el, vl, new Edge[g.nodeCount()]); }

  /**
   * Calculates shortest paths in a directed acyclic graph.
   * @param g       The graph.
   * @param s       The start node.
   * @param el      The cost of each edge.
   * @param vl      The distance from the start node to each node.
   * @param predEdge The edge reaching each node on a shortest path.
   * @return  False if the graph is not acyclic.
   */

  public static boolean hasShortestPathsWithEdges(Graph g, Node3 s, double[] el, double[] vl, Edge[] predEdge) {
    int nElements = g.nodeCount();
    int[] top = new int[nElements];
    // top maps each node index to its position in a topological order. A cyclic graph returns
    // false before vl and predEdge are touched.
    if (!TopologicalOrder.sort(g, top)) return false;
    Node3[] otop = new Node3[nElements];
    NodeCursor nodeItr = g.nodes();
    while (nodeItr.ok()) {
      Node3 curNode = nodeItr.node(); otop[top[curNode.index()]] = curNode;
      nodeItr.next(); 
    }
    for (int u=0; u < nElements; ++u) {
      vl[u] = Double.POSITIVE_INFINITY;
      predEdge[u] = null;
    } 
    vl[s.index()] = 0; 
    // A non-null predEdge marks a node as reached. The start borrows an arbitrary edge for this
    // and gets null back at the end. With no edges, there is nothing to relax.
    predEdge[s.index()] = (g.edgeCount()==0)?null:g.firstEdge();
    // In topological order, every edge into a node is relaxed before that node's own edges, so its
    // distance is final when used. Example: s→a costs 2, s→b costs 5 and a→b costs 1; b gets 5,
    // then 3 when a is handled.
    for (int u=0; u < nElements; ++u) {
      Node3 curNode = otop[u];
      int i, j; 
      i = curNode.index();
      if (predEdge[i]!= null) { 
        double dist = vl[i];
        for (Edge succ0 = curNode.firstOutEdge();
             succ0 != null;
             succ0 = succ0.nextOutEdge()) {
          int eindex = succ0.index();
          j = succ0.target().index();
          // A first reach takes any cost; later updates only take a strictly smaller one.
          if (predEdge[j]==null
              || dist+el[eindex] < vl[j]) {
            predEdge[j] = succ0;
            vl[j] = dist + el[eindex]; 
          }
        } 
      } 
    } 
    predEdge[s.index()] = null;
    return true;
  } 

  /**
   * Calculates shortest paths in a directed acyclic graph.
   * @param g    The graph (directed acyclic graph).
   * @param s    The start node.
   * @param mle  The cost of each edge.
   * @param dMap The distance from the start node to each node.
   * @param pMap The edge reaching each node on a shortest path.
   * @return  False if the graph is not acyclic.
   */

  public static boolean hasShortestPathsWithCosts(Graph g, Node3 s,
                                       DataProvider mle, 
                                       TypedStore dMap, TypedStore pMap) {
    double[] el = edgeCosts(g, mle);
    double[] vl = newVertexArray(g);
    Edge[] predEdge = newEdgeArray(g);
    boolean flag = hasShortestPathsWithEdges(g, s, el, vl, predEdge);
    storeVertexCosts(g, vl, dMap);
    storeEdgeTargets(g, predEdge, pMap);
    return flag;
  }  

  /**
   * Calculates shortest paths from a particular start node using
   * Dijkstra's algorithm. Negative edge lengths are not allowed.
   * @param g    The graph.
   * @param s    The start node.
   * @param d    If true, the graph is directed.
   * @param el   The non-negative length of each edge.
   * @param vl   The distance from the start node to each node.
   */ 

  public static void weightedDistances(Graph g, Node3 s, boolean d, double[] el, double[] vl) {
    weightedDistancesWithEdges(g, s, d, el, vl, new Edge[g.nodeCount()]);
  }

  /**
   * Calculates shortest paths from a particular start node using
   * Dijkstra's algorithm. Negative edge lengths are not allowed.
   * @param g    The graph.
   * @param s    The start node.
   * @param d    If true, the graph is directed.
   * @param el   The non-negative length of each edge.
   * @param vl   The distance from the start node to each node.
   * @param predEdge The edge reaching each node on a shortest path.
   */ 

  public static void weightedDistancesWithEdges(Graph g, Node3 s, boolean d,
                          double[] el, double[] vl, Edge[] predEdge) {
    PriorityFrontier vheap = new DijkstraFrontier(g);
    int nElements = g.nodeCount();
    for (int i=0; i < nElements; ++i) {
      predEdge[i] = null;
      vl[i] = Double.POSITIVE_INFINITY;
    }
    vl[s.index()] = 0;
    vheap.add(s, 0D);
    while (!vheap.isEmpty()) {
      Node3 curNode = vheap.removeMin(); 
      double src = vl[curNode.index()];
      for (Edge succ0 = curNode.firstOutEdge();
           succ0 != null;
           succ0 = succ0.nextOutEdge()) {
        Node3 succ = succ0.target();
        int i = succ.index();
        double newVal = src + el[succ0.index()]; 
        Edge prev = predEdge[i];
        // The start keeps a null predecessor throughout, so it must be excluded here or it would
        // be added to the heap again.
        if ((prev == null && succ != s)) {
          vl[i] = newVal;
          vheap.add(succ, newVal);
          predEdge[i] = succ0;
        } else {
          // With non-negative lengths a node already removed never gets a smaller value, so
          // decreasePriority is reached only for nodes still in the heap.
          if (newVal < vl[i]) {
            vl[i] = newVal;
            vheap.decreasePriority(succ, newVal);
            predEdge[i] = succ0;
          }
        }
      }
      // Undirected graphs also relax in-edges, moving from target to source.
      if (d) continue;
      for (Edge pred0 = curNode.firstInEdge();
           pred0 != null;
           pred0 = pred0.nextInEdge()) {
        Node3 pred = pred0.source();
        int i = pred.index();
        double newVal = src + el[pred0.index()]; 
        Edge prev = predEdge[i];
        if ((prev == null && pred != s)) {
          vl[i] = newVal;
          vheap.add(pred, newVal);
          predEdge[i] = pred0;
        } else {
          if (newVal < vl[i]) {
            vl[i] = newVal;
            vheap.decreasePriority(pred, newVal);
            predEdge[i] = pred0;
          }
        }
      }
    }
  } 

  /**
   * Calculates shortest paths from a particular start node using
   * Dijkstra's algorithm. Negative edge lengths are not allowed.
   * @param g    The graph.
   * @param s    The start node.
   * @param d    If true, the graph is directed.
   * @param mle  The non-negative length of each edge.
   * @param dMap Set to the distance from the start node to each node.
   * @param pMap Set to the edge reaching each node on a shortest path.
   */

  public static void weightedDistancesWithCost(Graph g, Node3 s, boolean d,
                                       DataProvider mle, 
                                       TypedStore dMap,
                                       TypedStore pMap) {
    double[] el = edgeCosts(g, mle);
    double[] vl = newVertexArray(g);
    Edge[] predEdge = newEdgeArray(g);
    weightedDistancesWithEdges(g, s, d, el, vl, predEdge);
    storeVertexCosts(g, vl, dMap);
    storeEdgeTargets(g, predEdge, pMap);
  }

  /**
   * Returns the cost of a shortest path, or infinity if one does not exist.
   * @param g           The graph.
   * @param s           The start node.
   * @param t           The end node.
   * @param d           If true, the graph is directed.
   * @param el          The non-negative length of each edge.
   * @param pmap        Set to the edge reaching each node on the path.
   * @return            The cost of the path.
   */

  public static double pathCost(Graph g, Node3 s, Node3 t, boolean d,
                                double[] el, Edge[] pmap) {
    return bidirectionalCost(g, s, t, d, el, pmap);
  }

  /**
   * Returns a shortest s to t path, or an empty list if there is none.
   * @param g     The graph.
   * @param s     The start node.
   * @param t     The end node.
   * @param d     If true, the graph is directed.
   * @param el    The non-negative length of each edge.
   * @return  The path.
   */

  public static EdgeList shortestPathEdges(Graph g, Node3 s, Node3 t, boolean d, double[] el) {
  {
    Edge[] pmap = new Edge[g.nodeCount()];
    double len = pathCost(g, s, t, d, el, pmap);
    // Infinity means t is unreachable. For s equal to t the cost is 0 and the list is empty, since
    // t has no predecessor edge.
    if (len != Double.POSITIVE_INFINITY) 
      return buildEdgeList(s,t,pmap);
  } {
    return new EdgeList();
  } 
  }

  public static EdgeList shortestPathEdgesWithCost(Graph g, Node3 s, Node3 t, boolean d,
                                      DataProvider mle) {
    return shortestPathEdges(g, s, t, d, edgeCosts(g, mle));
  }

  /**
   * Returns the cost of a shortest path, or infinity if one does not exist.
   * @param g           The graph.
   * @param s           The start node.
   * @param t           The end node.
   * @param d           If true, the graph is directed.
   * @param mle         The non-negative length of each edge.
   * @param pmap        Set to the edge reaching each node on the path.
   * @return            The cost of the path.
   */

  public static double pathCostWithMap(Graph g, Node3 s, Node3 t, boolean d,
                             DataProvider mle,
                             TypedStore pmap) {
    double[] el = edgeCosts(g, mle);
    Edge[] pmapArr = newEdgeArray(g);
    double len = bidirectionalCost(g, s, t, d, el, pmapArr);
    storeEdgeTargets(g, pmapArr, pmap);
    return len;
  }

  /**
   * Runs Dijkstra's algorithm forward from the source node and backward
   * from the sink node at the same time until both searches meet.
   * @param g           The graph.
   * @param s           The source node.
   * @param t           The sink node.
   * @param isDirected  If true, the graph is directed.
   * @param el          The non-negative length of each edge.
   * @param pmap        Set to the edge reaching each node on the path.
   * @return            The cost of the path, or infinity if there is none.
   */

  private static double bidirectionalCost(Graph g,Node3 s,Node3 t,boolean isDirected,
                               double[] el, Edge[] pmap) {
    Node3[] termNode = {s, t};
    // Distances start at 0, not infinity. A node counts as reached on a side only when it is that
    // side's terminal or has a predecessor edge there.
    double[][] dNodeMap = new double[2][g.nodeCount()];
    Edge[][] predEdge = new Edge[2][g.nodeCount()];
    PriorityFrontier[] vheap = { new DijkstraFrontier(g),
				 new DijkstraFrontier(g) };
    vheap[0].add(termNode[0], 0D);
    vheap[1].add(termNode[1], 0D);
    // true as long as no node has been reached from both sides
    boolean firstFlag = (s != t);
    // Best total cost over nodes reached from both sides. It is only meaningful once firstFlag is
    // false.
    double minCost = 0;
    while (!vheap[0].isEmpty() || !vheap[1].isEmpty()) {
      // Each pass settles at most one node per side, so the two searches advance alternately.
      for (int i = 0; i < 2; ++i) {
        if (vheap[i].isEmpty()) continue;
        Node3 curNode = vheap[i].removeMin();
        int curIndex = curNode.index();
        int j = 1-i;
        // A side stops when the node it just settled has already been taken from the other side's
        // heap, and its two distances add up to the best meeting cost found so far. For s equal to
        // t this happens at once, with cost 0.
        if ((curNode == termNode[j] || predEdge[j][curIndex] != null)
            && !vheap[j].contains(curNode)
            && dNodeMap[0][curIndex] + dNodeMap[1][curIndex] == minCost) {
          Node3 node = curNode;
          int curNode2 = node.index();
          while (node != s) {
            pmap[curNode2] = predEdge[0][curNode2];
            node = pmap[curNode2].opposite(node);
            curNode2 = node.index();
          }
          node = curNode;
          curNode2 = node.index();
          Edge tEdge;
          // The backward tree leads from the meeting node toward t. Each edge is stored at the
          // node it leads to, so pmap describes one path from s to t.
          while ((tEdge=predEdge[1][curNode2]) != null) {
            node = tEdge.opposite(node);
            curNode2 = node.index();
            pmap[curNode2] = tEdge;
          }  
          return minCost;
        }
        boolean incoming = false;
        Edge succ0;
        // Undirected: out-edges are walked first, then in-edges, and a node without out-edges
        // starts on its in-edges. Directed: the forward side follows out-edges and the backward
        // side follows in-edges, searching toward t against edge direction.
        if (!isDirected) {
          succ0 = curNode.firstOutEdge();
          if (succ0 == null) {
            succ0 = curNode.firstInEdge();
            incoming = true;
          }
        } else if (i==0) {
          succ0 = curNode.firstOutEdge();
        } else {
          succ0 = curNode.firstInEdge();
          incoming = true;
        }
        while (succ0 != null) {
          Node3 succ = succ0.opposite(curNode);
          int index = succ.index();
          double nextDist = dNodeMap[i][curIndex]+el[succ0.index()];
          boolean improved = false;
          // A side's own terminal has no predecessor edge but is not unreached, so it is kept out
          // of the first-reach case.
          if (predEdge[i][index] == null && succ != termNode[i]) {
            dNodeMap[i][index] = nextDist;
            vheap[i].add(succ, nextDist);
            improved = true;
          } else if (nextDist < dNodeMap[i][index]) {
            vheap[i].decreasePriority(succ, nextDist);
            dNodeMap[i][index] = nextDist;
            improved = true;
          }
          if (improved) {
            predEdge[i][index] = succ0;
            // Each improvement at a node the other side has reached is a candidate meeting point.
            // The first one sets minCost unconditionally; later ones must be strictly cheaper.
            if ((succ == termNode[j] || predEdge[j][index] != null)
                && (firstFlag || dNodeMap[0][index]+dNodeMap[1][index] < minCost)) {
              firstFlag = false;
              minCost = dNodeMap[0][index]+dNodeMap[1][index];
            }
          }
          succ0 = incoming ? succ0.nextInEdge() : succ0.nextOutEdge();
          if (succ0 == null && !isDirected && !incoming) {
            succ0 = curNode.firstInEdge();
            incoming = true;
          }
        } 
      }
    }
    // There is no meeting, so t gets no predecessor and a path walk from t yields an empty result.
    pmap[t.index()] = null;
    return Double.POSITIVE_INFINITY;
  } 

  /**
   * Calculates shortest paths with a queue based Bellman-Ford algorithm.
   * Negative edge lengths are allowed.
   *
   * @param g    The graph.
   * @param s    The start node.
   * @param d    If true, the graph is directed.
   * @param el   The cost of each edge.
   * @param vl   The distance from the start node to each node.
   * @return false if a negative cycle was found.
   */

  public static boolean hasFeasibleLabels(Graph g, Node3 s, boolean d, double[] el, double[] vl) {
    return hasFeasibleLabelsWithEdges(g, s, d, el, vl, new Edge[g.nodeCount()]);
  }

  /**
   * Calculates shortest paths with a queue based Bellman-Ford algorithm.
   * Negative edge lengths are allowed.
   *
   * @param g     The graph.
   * @param s     The start node.
   * @param d     If true, the graph is directed.
   * @param el    The cost of each edge.
   * @param vl    The distance from the start node to each node.
   * @param predEdge  The edge reaching each node on a shortest path.
   * @return  false if a negative cycle was found.
   */

  public static boolean hasFeasibleLabelsWithEdges(Graph g, Node3 s, boolean d, double[] el, double[] vl,
                                         Edge[] predEdge) {
    int nElements = g.nodeCount();
    int round = 0;
    // sel marks nodes that are in the queue. The queue therefore holds each node at most once,
    // plus one round separator.
    ObjectHeap frontier = new ObjectHeap(nElements+1);
    boolean[] sel = new boolean[nElements];
    for (int i1=0; i1 < nElements; ++i1) {
      predEdge[i1] = null;
      vl[i1] = Double.POSITIVE_INFINITY;
    }
    vl[s.index()] = 0;
    frontier.push(s);
    sel[s.index()] = true;
    // null separates the rounds in the queue
    frontier.push(null);
    // The loop runs at most nElements rounds. Leaving it because the rounds ran out always returns
    // false.
    while (round < nElements) {
      Node3 curNode = (Node3)frontier.pop();
      if (curNode == null) {
        round++;
        // A separator followed by an empty queue means no label changed in the last round, so the
        // labels are final.
        if (frontier.isEmpty()) return true;
        frontier.push(null);
        continue;
      }
      int index = curNode.index();
      sel[index] = false;
      double src = vl[index];
      for (Edge a1=curNode.firstOutEdge(); a1 != null; a1=a1.nextOutEdge()) {
        Node3 sNode = a1.target();
        int nNode = sNode.index();
        double newSrc = src+el[a1.index()];
        // The start also passes this test. If its label drops, it gets a predecessor edge, which
        // is checked after the loop.
        if ((predEdge[nNode] == null
             && sNode != s)
            || (newSrc < vl[nNode])) {
          vl[nNode] = newSrc;
          predEdge[nNode] = a1;
          if (!sel[nNode]) {
            frontier.push(sNode);
            sel[nNode] = true;
          }
        }
      }
      if (d) continue;
      for (Edge a2=curNode.firstInEdge(); a2 != null; a2=a2.nextInEdge()) {
        Node3 sNode = a2.source();
        int nNode = sNode.index();
        double newSrc = src+el[a2.index()];
        if ((predEdge[nNode] == null
             && sNode != s)
            || (newSrc < vl[nNode])) {
          vl[nNode] = newSrc;
          predEdge[nNode] = a2;
          if (!sel[nNode]) {
            frontier.push(sNode);
            sel[nNode] = true;
          }
        }
      }
    }
    // A predecessor edge on the start means a cycle through s lowered the start's own label.
    if (predEdge[s.index()] != null) {
      return false;
    }
    boolean[] reached = new boolean[g.nodeCount()];
    boolean[] hidden = new boolean[g.edgeCount()];
    // For the reachability pass, an edge stays visible only when it is the recorded predecessor
    // edge of its target. Undirected graphs also hide edges that are not the predecessor edge of
    // their source.
    for (EdgeCursor edgeItr = g.edges(); edgeItr.ok(); edgeItr.next()) {
      Edge ed = edgeItr.edge();
      if (ed != predEdge[ed.target().index()]) hidden[ed.index()] = true;
    }
    if (!d) {
      for (EdgeCursor edgeItr = g.edges(); edgeItr.ok(); edgeItr.next()) {
        Edge ed = edgeItr.edge();
        if (ed != predEdge[ed.source().index()]) hidden[ed.index()] = true;
      }
    }
    // reached gets the nodes reachable from s over the visible edges.
    Reachability.mark(g, s, d, hidden, reached);
    boolean[] marks = new boolean[g.nodeCount()];
    // From every node still queued when the rounds ran out, a depth-first search rewrites predEdge
    // for each reached node it enters, using the edge it came by.
    for (NodeCursor nodeItr = g.nodes(); nodeItr.ok(); nodeItr.next()) {
      Node3 n = nodeItr.node();
      int index = n.index();
      if (sel[index] && !marks[index]) {
        markReachable(g, n, d, reached, marks, predEdge);
      }
    }
    return false;
  } 

  /**
   * Calculates shortest paths with a queue based Bellman-Ford algorithm.
   * Negative edge lengths are allowed.
   *
   * @param g  The graph.
   * @param s  The start node.
   * @param d  If true, the graph is directed.
   * @param mle The cost of each edge.
   * @param dMap The distance from the start node to each node.
   * @param pMap The edge reaching each node on a shortest path.
   * @return false if a negative cycle was found.
   */

  public static boolean hasFeasibleLabelsWithCost(Graph g, Node3 s, boolean d,
		           DataProvider mle, 
                           TypedStore dMap, TypedStore pMap) {

    double[] el = edgeCosts(g, mle);
    double[] vl = newVertexArray(g);
    Edge[] predEdge = newEdgeArray(g);
    boolean flag = hasFeasibleLabelsWithEdges(g, s, d, el, vl, predEdge);
    storeVertexCosts(g, vl, dMap);
    storeEdgeTargets(g, predEdge, pMap);
    return flag;
  }

  /**
  * Marks all nodes reachable from root by a depth-first search.
  * For each newly reached node that is set in rbool, the edge used
  * to reach it is stored in emap.
  * @param g       the graph.
  * @param root    the root node.
  * @param isMixed if true, only outgoing edges are followed.
  */

  private static void markReachable(Graph g, Node3 root, boolean isMixed,
                                    boolean[] rbool, boolean[] marks,
                                    Edge[] emap) {
    Edge a1; Node3 sNode; int sIndex;
    // marks is set before any edge is followed, so each node is entered once. Recursion depth can
    // grow up to the node count.
    marks[root.index()] = true;
    for (a1=root.firstOutEdge(); a1 != null; a1=a1.nextOutEdge()) {
      sNode = a1.target(); sIndex = sNode.index();
      if (!marks[sIndex]) {
	if (rbool[sIndex]) emap[sIndex] = a1;
        markReachable(g, sNode, isMixed, rbool, marks, emap);
      }
    }
    if (isMixed) return;
    for (a1=root.firstInEdge(); a1 != null; a1=a1.nextInEdge()) {
      sNode = a1.source(); sIndex = sNode.index();
      if (marks[sIndex]) continue;
      if (rbool[sIndex]) emap[sIndex] = a1;
      markReachable(g, sNode, isMixed, rbool, marks, emap);
    }
  } 

  /**
   * Calculates shortest paths, choosing the algorithm by the graph and
   * the edge costs: the acyclic algorithm for directed acyclic graphs,
   * Dijkstra's algorithm for non-negative costs and Bellman-Ford otherwise.
   *
   * @param g   The graph.
   * @param s   The start node.
   * @param d   If true, the graph is directed.
   * @param el  The cost of each edge.
   * @param vl  The distance from the start node to each node.
   * @return false if a negative cycle was found.
   */

  public static boolean isFeasible(Graph g, Node3 s, boolean d, double[] el, double[] vl) {
    return isFeasibleWithEdges(g, s, d, el, vl, new Edge[g.nodeCount()]);
  }

  /**
   * Calculates shortest paths, choosing the algorithm by the graph and
   * the edge costs: the acyclic algorithm for directed acyclic graphs,
   * Dijkstra's algorithm for non-negative costs and Bellman-Ford otherwise.
   *
   * @param g  The graph.
   * @param s  The start node.
   * @param d  If true, the graph is directed.
   * @param el  The cost of each edge.
   * @param vl  The distance from the start node to each node.
   * @param predEdge The edge reaching each node on a shortest path.
   * @return false if a negative cycle was found.
   */

  public static boolean isFeasibleWithEdges(Graph g, Node3 s, boolean d, double[] el, double[] vl,
                                    Edge[] predEdge) {
    // Directed graphs try the acyclic algorithm first. It returns false on a cycle before writing
    // vl or predEdge, and the call then moves on to the cost check.
    if (d && hasShortestPathsWithEdges(g, s, el, vl, predEdge)) return true;
    boolean flag = true;
    for (EdgeCursor edgeItr=g.edges(); 
           edgeItr.ok();
           edgeItr.next()) {
      double cost = el[edgeItr.edge().index()];
      // One negative cost switches to Bellman-Ford. In an undirected graph such an edge, if
      // reachable from s, is crossed back and forth at twice its cost, so false is returned.
      if (cost < 0) {
        flag = false;
        break;
      }
    }
    if (flag) 
      {
      weightedDistancesWithEdges(g, s, d, el, vl, predEdge);
      return true;
    } else return hasFeasibleLabelsWithEdges(g, s, d, el, vl, predEdge);
  } 
  
  /**
   * Calculates shortest paths, choosing the algorithm by the graph and
   * the edge costs.
   *
   * @param g  The graph.
   * @param s  The start node.
   * @param d  If true, the graph is directed.
   * @param mle The cost of each edge.
   * @param dMap Set to the distance from the start node to each node.
   * @param pMap Set to the edge reaching each node on a shortest path.
   * @return false if a negative cycle was found.
   */

  public static boolean isFeasibleWithCost(Graph g, Node3 s, boolean d,
                                    DataProvider mle,
                                    TypedStore dMap, TypedStore pMap) {
    double[] el = edgeCosts(g, mle);
    double[] vl = newVertexArray(g);
    Edge[] predEdge = newEdgeArray(g);
    boolean flag = isFeasibleWithEdges(g, s, d, el, vl, predEdge);
    storeVertexCosts(g, vl, dMap);
    storeEdgeTargets(g, predEdge, pMap);
    return flag;
  } 

  /**
   * Calculates the distances between all pairs of nodes. The edge costs
   * are first reweighted by node potentials found from an auxiliary node
   * that is connected to every node, then Dijkstra's algorithm is run
   * from every node.
   * @param G         The graph.
   * @param d         If true, the graph is directed.
   * @param mle       The cost of each edge.
   * @param plist     Set to the distance between each pair of nodes.
   * @return          False if a negative cycle was found.
   */

  public static boolean reweightPaths(Graph G, boolean d,
				      double[] mle,
                                      double[][] plist) {
    int m = G.edgeCount();
    // An auxiliary node with an edge to every other node makes every node reachable, so
    // Bellman-Ford labels all of them.
    Node3 src = G.createNode();
    EdgeList backarcs = new EdgeList();
    for (NodeCursor nodeItr=G.nodes();
	   nodeItr.ok();
	   nodeItr.next()) {
      Node3 tgt = nodeItr.node();
      if (tgt!=src) 
        backarcs.push(G.createEdge(src, tgt));
    } 
    double[] el = new double[G.edgeCount()];
    double[] vl = new double[G.nodeCount()];
    Edge[]  predEdge = new Edge[G.nodeCount()];
    // Only the first m costs are copied. The auxiliary edges keep the default 0, which needs their
    // indices to come after the original edges.
    System.arraycopy(mle, 0, el, 0, m);
    boolean flag = 
      !hasFeasibleLabelsWithEdges(G,src,d,el,vl,predEdge); 
    // The auxiliary edges and node are removed before the result is checked, so they are gone even
    // when a negative cycle is found.
    while (!backarcs.isEmpty())
      G.removeEdge(backarcs.pop()); 
    G.removeNode(src);
    if (flag) return false;
    for (EdgeCursor edgeItr=G.edges(); 
           edgeItr.ok();
           edgeItr.next()) {
      Edge ed = edgeItr.edge();
      int index = ed.index();
      // Reduced cost vl[u] + c - vl[v] is non-negative for labels that pass Bellman-Ford, as
      // Dijkstra requires. Example: vl[u] = 0, vl[v] = -3 and c = -3 give 0.
      el[index] = vl[ed.source().index()]+mle[index]-vl[ed.target().index()];
    } 
    for (NodeCursor nodeItr=G.nodes();
           nodeItr.ok(); nodeItr.next()) {
      // Each plist row is indexed by node and needs room for every node. predEdge is only scratch
      // space here.
      weightedDistancesWithEdges(G, nodeItr.node(), d, el, plist[nodeItr.node().index()], predEdge);
    } 
    int mm = Math.min(G.nodeCount(), plist.length);
    // Undoes the reweighting: true distance = reduced distance + vl[col] - vl[row]. For the
    // example edge, 0 + (-3 - 0) = -3.
    for (int row=0; row < mm; ++row) {
      double baseVal = vl[row];
      double[] cRow = plist[row];
      int nn = Math.min(G.nodeCount(), vl.length);
      for (int col=0; col < nn; ++col)
        cRow[col] += (vl[col]-baseVal);
    }
    return true;
  } 

  /**
   * Marks every edge that lies on a path with the fewest edges from s to t.
   *
   * @param G       The graph.
   * @param s       The start node.
   * @param t       The end node.
   * @param d       If true, the graph is directed.
   * @param sidetracks Set to true for every such edge.
   */

  public static void enumeratePaths(Graph G, Node3 s, Node3 t, 
                                    boolean d, EdgeMap sidetracks) {
    TypedStore dMap = DataFactory.wrapIntArray(new int[G.nodeCount()]);
    TypedStore satmap = DataFactory.wrapBooleanArray(new boolean[G.nodeCount()]);
    // dMap gets each node's hop distance from s, and hLayers[k] gets the nodes at distance k.
    ElementList[] hLayers = BreadthFirstSearch.getLayers(G, 
                                 new ElementList(s), d, dMap);
    int dist = dMap.getInt(t);
    // Marks every edge into t from the layer just before it and flags the edge's source.
    for (Edge pe = t.firstInEdge(); pe != null; pe = pe.nextInEdge()) {
      Node3 nn = pe.source();
      if (dMap.getInt(nn)+1==
          dMap.getInt(pe.target())) {
        sidetracks.setBool(pe,true);
        satmap.setBool(nn,true); 
      }
    }
    // Undirected: out-edges of t are also followed backward.
    if (!d) {
      for (Edge pe = t.firstOutEdge(); pe != null; pe = pe.nextOutEdge()) {
        Node3 nn = pe.target();
        if (dMap.getInt(nn)+1==
            dMap.getInt(pe.source())) {
          sidetracks.setBool(pe,true);
          satmap.setBool(nn,true); 
        }
      }
    }
    dist = dist-1;
    // Layers are walked from t's side toward s, and only flagged nodes pass marks on. Layer 0
    // holds only s and is not walked.
    while (dist > 0) {
      for (NodeCursor hNodes=hLayers[dist].nodes();
	   hNodes.ok();
	   hNodes.next()) {
        Node3 nn=hNodes.node();
	if (!satmap.getBool(nn)) continue;	
	for (Edge nArc = nn.firstInEdge(); nArc != null; nArc = nArc.nextInEdge()) {
	  if (dMap.getInt(nArc.source())+1 
	          == dMap.getInt(nArc.target())) {
	    sidetracks.setBool(nArc,true);
	    satmap.setBool(nArc.source(),true); 
	  }
	} 
        if (d) continue;
	for (Edge nArc = nn.firstOutEdge(); nArc != null; nArc = nArc.nextOutEdge()) {
	  if (dMap.getInt(nArc.target())+1 
	          == dMap.getInt(nArc.source())) {
	    sidetracks.setBool(nArc,true);
	    satmap.setBool(nArc.target(),true); 
	  }
	} 
      } 
      dist = dist-1;
    }
  }

  /**
   * Computes the paths from s to t in order of their cost.
   *
   * @param g  The graph.
   * @param mle  The edge costs.
   * @param s  The start node.
   * @param t  The end node.
   * @param limit  The number of paths.
   * @return           The paths.
   */

  public static ChainList newTreeFinder(Graph g, DataProvider mle,
                       Node3 s, Node3 t, int limit) {
    return (new SidetrackBuilder()).createSidetrackHeap(g, mle, s, t,
							limit);
  }

  /**
   * Returns a cursor over the paths from s to t in order of their cost.
   *
   * @param G  The graph.
   * @param mle  The edge costs.
   * @param s  The start node.
   * @param t  The end node.
   * @param limit  The number of paths.
   * @return           A cursor over the paths.
   */

  public static Cursor2 newTreeSearcher(Graph G, DataProvider mle,
                       Node3 s, Node3 t, int limit) {
    return (new SidetrackBuilder()).createSidetrackTree(G, mle, s, t,
							limit);
  }

  /**
   * Returns an array that gives unit weights to the edges
   * of this graph.
   * @param g The graph.
   * @return A unit length array.
   */

  public static double[] unitWeights(Graph g) {
    double[] lenOfEd = new double[g.edgeCount()];
    for (int i=0; i < g.edgeCount(); ++i) {
      lenOfEd[i] = 1D;
    }
    return lenOfEd;
  }

  /**
   * Walks a tree path backwards from a node and creates a list of its nodes.
   *
   * @param from Not used.
   * @param to   The last node of the path.
   * @param itsEdges Map from each node to the edge reaching it.
   * @return An ElementList containing the path, empty if to has no edge.
   */

  public static ElementList buildPath(Node3 from, Node3 to,
                 		      Edge[] itsEdges) {
    return buildPathFromCosts(from,to, ArrayUtil.wrapArray(itsEdges));
  }

  /**
   * Walks a tree path backwards from a node and creates a list of its nodes.
   *
   * @param from Not used.
   * @param to   The last node of the path.
   * @param itsEdges Map from each node to the edge reaching it.
   * @return An ElementList containing the path, empty if to has no edge.
   */

  public static ElementList buildPathFromCosts(Node3 from, Node3 to,
                                   DataProvider itsEdges) {
    ElementList thePath = new ElementList();
    // Follows predecessor edges until a node without one. The map must lead to such a node or the
    // loop does not end. The list is empty when to has no edge, as for the start itself.
    Edge e = (Edge) itsEdges.get(to);
    if (e != null) {
      thePath.push(to);
      while (e != null) {
        to = e.opposite(to);
        thePath.push(to);
        e = (Edge) itsEdges.get(to);
      }
    }
    return thePath;
  }

  /**
   * Walks a tree path backwards from a node and creates a list of its edges.
   *
   * @param from Not used.
   * @param to   The last node of the path.
   * @param itsEdges Map from each node to the edge reaching it.
   * @return An EdgeList containing the path edges.
   */

  public static EdgeList buildEdgeList(Node3 from, Node3 to,
                                       Edge[] itsEdges) {
    return buildEdgeListFromCosts(from, to, 
				ArrayUtil.wrapArray(itsEdges));
  }

  /**
   * Walks a tree path backwards from a node and creates a list of its edges.
   *
   * @param from Not used.
   * @param to   The last node of the path.
   * @param itsEdges Map from each node to the edge reaching it.
   * @return An EdgeList containing the path edges.
   */

  public static EdgeList buildEdgeListFromCosts(Node3 from, Node3 to,
                                            DataProvider itsEdges) {
    EdgeList thePath = new EdgeList();
    // Same walk as for nodes. The map must end in a null entry, and to without an edge gives an
    // empty list.
    for (Edge e = (Edge) itsEdges.get(to);
	e != null; ) {
      thePath.push(e);
      to = e.opposite(to);
      e = (Edge) itsEdges.get(to);
    } 
    return thePath;
  }

  /**
   * Edge costs to an array indexed by edge.
   * @param G          the graph
   * @param mle        the map from edges
   * @return           the array
   */

  private static double[] edgeCosts(Graph G, DataProvider mle)
  {
    // The array is indexed by edge index, so every index must lie below edgeCount.
    double[] el = new double[G.edgeCount()];
    for (EdgeCursor eItr = G.edges(); 
           eItr.ok(); eItr.next()) {
      Edge arc=eItr.edge();
      el[arc.index()] = mle.getDouble(arc);
    }
    return el;
  } 

  /**
   * Node costs to an array indexed by node.
   * @param G          the graph
   * @param mle        the map from nodes
   * @return           the array
   */

  private static double[] vertexCosts(Graph G, DataProvider mle)
  {
    double[] vl = new double[G.nodeCount()];
    for (NodeCursor nItr = G.nodes();
           nItr.ok(); nItr.next()) {
      Node3 n=nItr.node();
      vl[n.index()] = mle.getDouble(n);
    }
    return vl;
  } 

  private static double[] newVertexArray(Graph G) {
    return new double[G.nodeCount()];
  }

  /**
   * Predecessor edges are indexed by node, so the array is sized by node count.
   */
  private static Edge[] newEdgeArray(Graph G) {
    return new Edge[G.nodeCount()];
  }

  private static void storeVertexCosts(Graph G, double[] vl, TypedStore dvals) {
    for  (NodeCursor nItr = G.nodes();
           nItr.ok(); nItr.next()) {
      Node3 n=nItr.node();
      dvals.setDouble(n,vl[n.index()]);
    } 
  }

  /**
   * Stores each node's predecessor edge, or null where there is none.
   */
  private static void storeEdgeTargets(Graph G, Edge[] elist, TypedStore avals) {
    for  (NodeCursor nItr = G.nodes();
           nItr.ok(); nItr.next()) {
      Node3 n=nItr.node();
      avals.set(n, elist[n.index()]);
    } 
  }

  /**
   * Breadth-first search from a start node over a limited number of layers.
   * Collects the reached nodes in hLayers and the edges between a layer
   * and the next one in subg. If vl is not null, both lists are then
   * replaced by the nodes and edges on shortest paths from the start node
   * to the reached nodes for which vl is true.
   * @param g      the graph
   * @param seeds  the start node
   * @param vl     null, or marks the target nodes
   * @param c      if true, only outgoing edges are followed
   * @param limit  limits the number of layers
   * @param subg   null, or set to the collected edges
   * @param hLayers null, or set to the collected nodes
   */

  public static void expandLayers(Graph g, Node3 seeds, 
                                         DataProvider vl, boolean c,
                                         int limit, EdgeList subg,
	 		                 ElementList hLayers) {
    TypedStore vals = DataFactory.wrapIntArray(new int[g.nodeCount()]);
    ObjectHeap frontier = new ObjectHeap(g.nodeCount()+1);
    // separates the layers in the queue
    Object marker = new Object();
    frontier.append(seeds);
    frontier.append(marker);
    vals.setInt(seeds,1);
    if (hLayers!=null) hLayers.add(seeds);
    // store is the layer number given to newly found nodes. Seeds are layer 1, and 0 means not yet
    // found.
    int store = 2;
    // The marker is always in the queue, so more than one entry means nodes are left.
    while (frontier.size()>1) {
      // Marker at the head means a layer is done, and the marker moves to the back before the
      // limit check. The first check comes after the seed has been expanded, so limit 2 yields
      // nodes up to two hops away, and limit 0 or 1 both yield one hop.
      if (frontier.peek()==marker) {
        frontier.append(frontier.removeFirst());
        if (store>limit) break;
        ++store;
      }
      Node3 curNode = (Node3)frontier.removeFirst();
      for (Edge ap = curNode.firstOutEdge(); ap != null;
            ap=ap.nextOutEdge()) {
        Node3 next = ap.target();
        int val = vals.getInt(next);
        if (val == 0) {  
          frontier.append(next);
          vals.setInt(next,store);
          if (subg!=null) subg.add(ap);
          if (hLayers!=null) hLayers.add(next);
        } else
        if (val==store
            && subg!=null) subg.add(ap);
      }
      if (c) continue;
      for (Edge ap = curNode.firstInEdge(); ap != null;
            ap=ap.nextInEdge()) {
        Node3 next = ap.source();
        int val = vals.getInt(next);
        if (val == 0) {  
          frontier.append(next);
          vals.setInt(next,store);
          if (subg!=null) subg.add(ap);
          if (hLayers!=null) hLayers.add(next);
        } else
        if (val==store
            && subg!=null) subg.add(ap);
      }
    }
    // Past here hLayers and subg must both be non-null; they are rebuilt from the targets.
    if (vl==null) return;
    frontier.clear();
    for (NodeCursor mCur=hLayers.nodes(); mCur.ok(); mCur.next()) {
      Node3 curNode = mCur.node();
      if (vl.getBool(curNode)) {
        // A negated layer number marks a node as queued for the backward walk.
        vals.setInt(curNode,-vals.getInt(curNode));
        frontier.append(curNode);
      }
    }
    hLayers.clear();
    subg.clear();
    // walk back from the targets; negative values mark queued nodes
    while (!frontier.isEmpty()) {
      Node3 curNode = 
              (Node3)frontier.removeFirst();
      int count = -vals.getInt(curNode);
      // MAX_VALUE marks a processed node. MAX_VALUE + 1 wraps negative, so such a node never
      // passes the layer test below.
      vals.setInt(curNode,Integer.MAX_VALUE);
      hLayers.add(curNode);
      for (Edge ap = curNode.firstInEdge(); ap != null;
            ap=ap.nextInEdge()) {
        Node3 next = ap.source();
        int nVal = vals.getInt(next);
        // Only a node one layer closer to the seed that is neither queued nor processed passes.
        // Queued nodes hold negative values, so nVal + 1 is at most 0.
        if (nVal+1==count) {
          subg.add(ap);
          frontier.append(next);
          vals.setInt(next,-nVal);
        } else
        if (nVal==Integer.MAX_VALUE) subg.add(ap);
      }
      if (c) continue;
      for (Edge ap = curNode.firstOutEdge(); ap != null;
            ap=ap.nextOutEdge()) {
        Node3 next = ap.target();
        int nVal = vals.getInt(next);
        if (nVal+1==count) {
          subg.add(ap);
          frontier.append(next);
          vals.setInt(next,-nVal);
        } else
        if (nVal==Integer.MAX_VALUE) subg.add(ap);
      }
    }
  } 

  /**
   * Find an edge-disjoint pair of source to sink paths of minimum total cost.
   *
   * @param graph  The graph.
   * @param source The source node.
   * @param sink   The sink  node.
   * @param d      If true, the graph is directed.
   * @param el     The costs of each edge.
   * @return       The two paths, or null if there is no path.
   */

  public static final EdgeList[] pairDisjointPaths
  (Graph graph, Node3 source, Node3 sink, 
   boolean d, DataProvider el) {
    ReducedGraph reduced = new ReducedGraph(graph);
    EdgeMap dual = DataFactory.createEdgeMap();
    reduced.mapEdgeData(reduced.edges(), el, dual);
    // The search runs on reduced, with source and sink replaced by their copies. The result is
    // mapped back to edges of graph.
    EdgeList[] paths = disjointPathPair(reduced, reduced.copyOf(source), reduced.copyOf(sink), d, dual);
    if (paths != null)
      paths = new EdgeList[] {
        reduced.toOriginal(paths[0]), reduced.toOriginal(paths[1])};
    return paths;
  }

  private static final EdgeList[] disjointPathPair(Graph graph,
  				Node3 source, Node3 sink, boolean d, DataProvider dual) {
    EdgeList backarcs = new EdgeList();
    EdgeMap dualP = DataFactory.createEdgeMap();
    EdgeMap backmap = null;
    if (!d) {
      // add a reversed copy of every edge with the same cost
      backmap = DataFactory.createEdgeMap();
      // The count is taken before any copy is added, so the loop runs exactly once per original
      // edge.
      int sz = graph.numberOfEdges(); 
      EdgeCursor f0 = graph.edges();
      while (sz > 0) {
        Edge fe = f0.edge();
        dualP.setDouble(fe, dual.getDouble(fe));
        Edge fe_ = graph.createEdge(fe.target(), fe.source());
        // backmap leads each copy back to its original, so the returned paths name original edges.
        backmap.set(fe_, fe);
        backarcs.add(fe_);
        dualP.setDouble(fe_, dual.getDouble(fe));
        f0.next();
        sz--;
      }
      dual = dualP;
      dualP = DataFactory.createEdgeMap();
    }
    TypedStore dNodeMap = DataFactory.createNodeMap();
    TypedStore pmap = DataFactory.createNodeMap();
    // Both searches run as directed; undirected input is covered by the reversed copies.
    isFeasibleWithCost(graph, source, 
                       true, dual, dNodeMap, pmap);
    // With no path, the copies are removed before returning, so the graph keeps only its original
    // edges.
    if (pmap.get(sink) == null) { 
      for (EdgeCursor f0=backarcs.edges();
                      f0.ok();
                      f0.next()) {
        graph.removeEdge(f0.edge()); } 
      return null; }
    GraphRemover sidetracks=new GraphRemover(graph);
    // reduced costs; edges into the source are hidden
    for (EdgeCursor spar= 
           graph.edges();
         spar.ok();
         spar.next()) {
      Edge sp = spar.edge(); 
      double tailVal = dNodeMap.getDouble(sp.source());
      double headVal = dNodeMap.getDouble(sp.target());
      // Reduced cost c - d(head) + d(tail) is 0 along the first shortest path and non-negative
      // wherever the labels are finite shortest distances.
      dualP.setDouble(sp, dual.getDouble(sp)-headVal+tailVal);
      if (sp.target()==source)
        sidetracks.hide(sp);
    }
    // reverse the first path; its edges are marked with 1
    EdgeMap marks = DataFactory.createEdgeMap();
    // The first path is reversed in place. Marks are keyed by the edge itself, so they survive the
    // reversal.
    for (EdgeCursor pe=buildEdgeListFromCosts(source, sink, pmap).edges();
         pe.ok(); pe.next()) {
      Edge p = pe.edge();
      graph.reverseEdge(p);
      marks.setInt(p,1); }
    TypedStore pmap2 = DataFactory.createNodeMap();
    isFeasibleWithCost(graph, 
                source, true, dualP, 
                DataFactory.createNodeMap(), pmap2);
    EdgeList[] paths=null;
    if (pmap2.get(sink) != null) {
      // edges used by both searches are marked with 2
      for (EdgeCursor pe=
             buildEdgeListFromCosts
             (source, sink, pmap2).edges();
           pe.ok(); pe.next()) {
        Edge p = pe.edge();
        // An edge of the first path that the second search used backwards gets 2. Such edges
        // cancel and are left out of both results.
        if (marks.getInt(p)==1) marks.setInt(p, 2); } 
      paths = new EdgeList[2];
      // Each result starts from one search's tree at the sink and switches trees at every edge
      // marked 2.
      paths[0]=
        collectPathEdges(graph, source, sink, 
                             pmap2, pmap, marks, backmap);
      paths[1]=
        collectPathEdges(graph, source, sink, 
                             pmap, pmap2, marks, backmap);
    }
    // Undo in this order: unhide, turn back every edge marked 1 or 2, then remove the copies. This
    // also runs when the second search finds no path; null is then returned.
    sidetracks.restoreAll();
    for(EdgeCursor f0=graph.edges();
        f0.ok(); f0.next()) {
      Edge arc = f0.edge();
      if (marks.getInt(arc)!=0) graph.reverseEdge(arc); }
    for (EdgeCursor f0=backarcs.edges();
                    f0.ok(); 
         f0.next()) {
      graph.removeEdge(f0.edge()); }
    return paths;
  }

  /**
   * Walks back from the sink to the source along the edges of pmap,
   * switching to the other map at every edge marked with 2.
   */

  private static EdgeList collectPathEdges(Graph graph, 
                                           Node3 source, Node3 sink, 
                                           TypedStore pmap,
                                           TypedStore premap,
                                           DataProvider vmap,
                                           DataProvider emap) {
    EdgeList newPap = new EdgeList();
    // The edge into the sink is taken without the mark check.
    Edge cur_ = (Edge)pmap.get(sink);
    newPap.push(adjustEdge(cur_, emap));
    Node3 nCur = cur_.opposite(sink);
    while (nCur != source) {
      cur_ = (Edge)pmap.get(nCur);
      // An edge marked 2 is used by both searches in opposite directions. The walk switches to the
      // other tree at this node and takes that tree's edge instead.
      if (vmap.getInt(cur_) == 2) {
        TypedStore tmpMap = pmap;
        pmap = premap;
        premap = tmpMap;
        cur_ = (Edge)pmap.get(nCur);
      }
      newPap.push(adjustEdge(cur_, emap));
      nCur = cur_.opposite(nCur);
    }
    return newPap;
  }

  /**
   * Maps a reversed copy back to its original. An edge without an entry, or any edge when emap is
   * null, is returned unchanged.
   */
  private static Edge adjustEdge(Edge cur,
                                 DataProvider emap) {
    if (emap!=null) {
      Edge mapCur = (Edge)emap.get(cur);
      if (mapCur!=null) return mapCur;
    } return cur;
  }

}
