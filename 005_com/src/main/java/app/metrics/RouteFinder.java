package app.metrics;

import app.base.NodeCursor;
import app.base.NodeMarks;
import app.util.ListSorter;

import java.util.Comparator;

/**
 * Finds the shortest routes between two nodes of a graph.
 */
class RouteFinder {

  /**
   * Contains the minimum cost edge and a binary heap containing all the other edges.
   */
  private Node2[] nodes;

  private app.base.Node[] vertices;

  /**
   * Stores the cost of the edges.
   */
  private app.base.EdgeMarks costs;

  /**
   * Stores which edges belong to the subgraph.
   */
  private app.base.EdgeMarks filter;

  /**
   * Finds the route between the source and the target.
   *
   * @see app.base.BendCursor
   *
   * @param graph The graph to work on.
   * @param mapper A data provider that contains cost values for each edge.
   * @param source A source node.
   * @param target A target node.
   * @param k Number of shortest paths to search for.
   * @return A chain holding a cursor that obtains the shortest paths in non-decreasing order.
   */
  public app.base.Chain createSearch(app.base.GraphObject graph, app.base.NodePredicate mapper,
                                        app.base.Node source, app.base.Node target, int k) {
    app.base.Chain result = new app.base.Chain();

    result.append(new PathSearch(graph, mapper, source, target, k, k));

    return result;
  }

  /**
   * Instantiates a BendCursor object that can be used to search this algorithm.
   *
   * @param graph The graph to work on.
   * @param mapper A data provider that contains cost values for each edge.
   * @param source A source node.
   * @param target A target node.
   * @param k Number of shortest paths to search for.
   * @return A BendCursor that obtains the shortest paths in non-decreasing order.
   */
  public app.base.BendCursor openSearch(app.base.GraphObject graph, app.base.NodePredicate mapper,
                                                 app.base.Node source, app.base.Node target, int k) {
    return new PathSearch(graph, mapper, source, target, 31, k);
  }

  /**
   * Cursor to iterate over the shortest paths from the source to the target.
   *
   */
  class PathSearch implements app.base.BendCursor {

    app.base.GraphObject graph;

    /**
     * The cost of the edges.
     */
    app.base.NodePredicate mapper;

    app.base.Node source, target;

    /**
     * The expected number of paths; if this is 1 or less, only the shortest path is computed.
     */
    int limit;

    int depth;
    int position = 0;

    /**
     * The candidate that is currently built.
     */
    Candidate bestCandidate;

    /**
     * Contains the predecessor edges in the shortest path tree.
     */
    NodeMarks parents;

    /**
     * Contains distances to the target.
     */
    NodeMarks dist;

    /**
     * Minimum heap used to find the shortest path. The root of this should contain the minimum at all times.
     */
    BinaryHeap queue;
    Candidate[] candidates;

    /**
     * The number of candidates that have been taken from the heap.
     */
    int candidateCount;

    /**
     * The current path.
     */
    app.base.EdgeList result;

    PathSearch(app.base.GraphObject graph, app.base.NodePredicate mapper, app.base.Node source, app.base.Node target, int k, int depth) {
      this.graph = graph;
      this.mapper = mapper;
      this.source = source;
      this.target = target;
      this.limit = k;
      this.depth = depth;

      initialize();
    }

    public boolean ok() {
      return result != null;
    }

    public void next() {
      expand();
    }

    public Object current() {
      return result;
    }

    public void prev() {
      throw new UnsupportedOperationException("prev() not supported");
    }

    public void toFirst() {
      throw new UnsupportedOperationException("toFirst() not supported");
    }

    public void toLast() {
      throw new UnsupportedOperationException("toLast() not supported");
    }

    public int size() {
      throw new UnsupportedOperationException("size() not supported");
    }

    /**
     * Initializes the cursor.
     */
    void initialize() {
      app.base.Edge tmpE;
      app.base.Node v;
      NodeCursor nc;
      app.base.EdgeCursor ec;

      result = null;

      // compute shortest path tree (rooted in target)
      parents = app.util.FlagArrayFactory.createNodeMap(new app.base.Edge[graph.nodeCount()]);
      dist = app.util.FlagArrayFactory.createNodeMap(new double[graph.nodeCount()]);

      // reverse all edges
      for (ec = graph.edges(); ec.ok(); ec.next()) {
        // Edges are reversed in place so the single-source run from the target yields distances to
        // the target. Once directions are restored below, each parent edge leads from its vertex
        // toward the target.
        graph.reverseEdge(ec.edge());
      }
      ShortestPaths.singleSource(graph, target, true, mapper, dist, parents);

      // restore the original edge directions
      ec = graph.edges();
      // This must finish before out-edges are walked below, because the filter and rebuildBucket
      // rely on the original directions.
      while (ec.ok()) {
        graph.reverseEdge(ec.edge());

        ec.next();
      }

      // collect the edges of the shortest path
      app.base.EdgeList stPath = new app.base.EdgeList();

      // If the source cannot reach the target, result stays null and ok() is false at once. A
      // source equal to the target yields an empty path.
      if (parents.get(source) == null && source != target) {
        // no shortest path exists
        return;
      }
      collectPath(source, target, parents, stPath);
      result = stPath;

      // Only the shortest path is wanted. queue stays null, so next() ends the iteration.
      if (limit <= 1) {
        position++;
        return;
      }

      // initialize search
      nodes = new Node2[graph.nodeCount()];
      vertices = graph.getNodeArray();
      costs = app.util.FlagArrayFactory.createEdgeMap(new double[graph.edgeCount()]);
      filter = app.util.FlagArrayFactory.createEdgeMap(new boolean[graph.edgeCount()]);

      for (nc = graph.nodes(); nc.ok(); nc.next()) {

        v = nc.node();
        tmpE = (app.base.Edge) parents.get(v);

        for (app.base.Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          // The tree edge of v is never a sidetrack, so it stays unmarked in filter.
          if (e == tmpE) {
            continue;
          }

          // Edges whose head cannot reach the target get no cost and stay inactive.
          if (dist.getDouble(e.target()) < Double.MAX_VALUE) {
            // Sidetrack cost of e is its weight minus how much it shortens the remaining route to
            // the target. Weight 5, dist(v)=7 and dist(head)=4 give 5-(7-4)=2. A tree edge would
            // cost 0, which is why tree edges are left out.
            double pathCost = dist.getDouble(v) - dist.getDouble(e.target());

            costs.setDouble(e, mapper.getDouble(e) - pathCost);
            filter.setBool(e, true);
          }
        }
      }

      // compute minimum cost edges of candidate tree and merge them with nodes
      app.util.ArrayStack vertexStack = new app.util.ArrayStack(graph.nodeCount());
      app.base.Node currentVertex;

      // initialize vertexStack with target node
      vertexStack.push(target);

      // Walks depth-first from the target over tree edges only. A vertex is pushed only after its
      // parent was popped, so rebuildBucket always finds nodes[parent] already built.
      while (!vertexStack.isEmpty()) {
        currentVertex = (app.base.Node) vertexStack.pop();
        app.base.Edge childEdge;
        int parentVertex;
        app.base.Node child;

        tmpE = (app.base.Edge) parents.get(currentVertex);

        // get vertex of parent or -1 if current node is the root
        parentVertex = (tmpE == null) ?
          -1 : tmpE.target().index();

        rebuildBucket(currentVertex.index(), parentVertex);

        // update vertexStack with current node's children
        for (childEdge = currentVertex.firstInEdge(); childEdge != null;
             childEdge = childEdge.nextInEdge()) {

          child = childEdge.source();
          tmpE = (app.base.Edge) parents.get(child);

          // Only an in-edge that is the child's own tree edge leads down the tree; other in-edges
          // would revisit vertices.
          if (tmpE == childEdge) {
            vertexStack.push(child);
          }
        }
      }

      // Null when no sidetrack edge is reachable from the source. Only one path then exists, and
      // the queue stays null.
      if (nodes[source.index()] != null) {
        // create array of path representatives used to traverse s->t paths
        Comparator c = new Comparator() {
          public int compare(Object o1, Object o2) {
            double cost1, cost2;

            cost1 = ((Candidate) o1).cost;
            cost2 = ((Candidate) o2).cost;

            return ListSorter.compare(cost1, cost2);
          }
        };

        candidates = new Candidate[limit + 1];
        candidateCount = 0;

        // initialize minimum heap and insert path representative of shortest path
        bestCandidate = new Candidate();
        bestCandidate.cost = costs.getDouble(nodes[source.index()].edge);
        // -1 marks a candidate standing for a leftist node's own edge; 0 and above index into that
        // node's binary heap.
        bestCandidate.edgeIndex = -1;
        bestCandidate.node = nodes[source.index()];
        bestCandidate.next = null;

        queue = new BinaryHeap(4 * (limit + 1), c);
        queue.add(bestCandidate.clone());
      }

      position++;
    }

    /**
     * Makes the next step iterating over the shortest paths.
     */
    void expand() {
      Candidate candidate;
      result = null;

      // position counts the paths produced, and initialize counts the first one. Past depth the
      // cursor stops even if candidates remain. queue is null whenever only one path can be
      // produced.
      if (queue == null || queue.isEmpty() || ++position > depth) {
        // no more paths
        return;
      }

      // get top element v of heap (reachable from available paths)
      candidate = (Candidate) queue.get(0);

      // sidetrack edges of the new path will be saved in this
      app.base.EdgeList q = new app.base.EdgeList();

      // store the edge list used by this candidate's node to q
      app.base.Edge edgeToAdd;

      if (candidate.edgeIndex == -1) {
        // leftist tree top
        edgeToAdd = candidate.node.edge;
      } else {
        edgeToAdd = (app.base.Edge) candidate.node.heap.get(candidate.edgeIndex);
      }
      q.addFirst(edgeToAdd);

      // iterate over predecessor paths to get edge list of current path
      while (candidate.next != null) {
        // children of the predecessor in its leftist tree or binary heap add no edge
        if (!(candidate.next.edgeIndex == -1 &&
              (candidate.edgeIndex == 0 || candidate.node == candidate.next.node.left ||
               candidate.node == candidate.next.node.right)) &&
            !(candidate.next.edgeIndex >= 0 && candidate.edgeIndex != -1)) {
          if (candidate.next.edgeIndex == -1) {
            // leftist tree root
            edgeToAdd = candidate.next.node.edge;
          } else {
            edgeToAdd = (app.base.Edge) candidate.next.node.heap.get(candidate.next.edgeIndex);
          }
          q.addFirst(edgeToAdd);
        }
        candidate = candidate.next;
      }

      app.base.EdgeList p = new app.base.EdgeList();       // will contain the answer
      app.base.Node planarGraph = source;
      app.base.EdgeCursor ec = q.edges();
      app.base.Edge e;

      // Stitches tree paths between consecutive sidetrack edges: from the source to the tail of
      // the first, from each head to the next tail, and from the last head to the target.
      while (ec.ok()) {
        e = ec.edge();

        collectPath(planarGraph, e.source(), parents, p);

        planarGraph = e.target();
        p.add(e);

        ec.next();
      }
      collectPath(planarGraph, target, parents, p);

      result = p;

      // save s-path representative P to array of paths used
      // so far and to binary heap
      if (candidates.length <= candidateCount) {
        // Grows by the current length, capped at 1024: 5 slots become 10, and 2048 become 3072.
        int delta = Math.min(candidates.length, 1024);

        Candidate[] newCandidates = new Candidate[candidates.length + delta];

        // copy existing entries to new candidates array
        System.arraycopy(candidates, 0, newCandidates, 0, candidates.length);

        candidates = newCandidates;
      }
      // store the polled candidate as predecessor of the new candidates
      bestCandidate.next = candidates[candidateCount++] = (Candidate) queue.poll();
      int index = bestCandidate.next.edgeIndex;
      Node2 fromNode = bestCandidate.next.node;
      double pathCost = bestCandidate.next.cost;

      if (index == -1) {
        // start from root of leftist tree
        edgeToAdd = fromNode.edge;
        bestCandidate.edgeIndex = -1;

        if (fromNode.left != null) {
          bestCandidate.node = fromNode.left;
          bestCandidate.cost =
                  pathCost + costs.getDouble(bestCandidate.node.edge) -
                          costs.getDouble(edgeToAdd);

          queue.add(bestCandidate.clone());
        }

        if (fromNode.right != null) {
          bestCandidate.node = fromNode.right;
          bestCandidate.cost =
                  pathCost + costs.getDouble(bestCandidate.node.edge) -
                          costs.getDouble(edgeToAdd);

          queue.add(bestCandidate.clone());
        }

        if (fromNode.heapSize > 0) {
          // check root of binary heap
          bestCandidate.edgeIndex = 0;
          bestCandidate.node = fromNode;
          bestCandidate.cost =
                  pathCost + costs.getDouble(bestCandidate.node.heap.get(0)) -
                          costs.getDouble(edgeToAdd);

          queue.add(bestCandidate.clone());
        }
      } else {
        // check children in binary heap
        edgeToAdd = (app.base.Edge) fromNode.heap.get(index);
        bestCandidate.node = fromNode;
        index = 2 * index;

        if (fromNode.heapSize > index + 1) {
          // fromNode->v has left child
          bestCandidate.edgeIndex = index + 1;
          bestCandidate.cost =
                  pathCost + costs.getDouble(bestCandidate.node.heap.get(bestCandidate.edgeIndex)) -
                          costs.getDouble(edgeToAdd);
          queue.add(bestCandidate.clone());

          if (fromNode.heapSize > index + 2) {
            bestCandidate.edgeIndex = index + 2;
            bestCandidate.cost =
                    pathCost +
                            costs.getDouble(bestCandidate.node.heap.get(bestCandidate.edgeIndex)) -
                            costs.getDouble(edgeToAdd);

            queue.add(bestCandidate.clone());
          }
        }
      }

      if (nodes[edgeToAdd.target().index()] != null) {
        // start at root of leftist tree
        bestCandidate.edgeIndex = -1;
        bestCandidate.node = nodes[edgeToAdd.target().index()];
        // A step into the head's tree keeps the current edge and adds the root sidetrack cost of
        // that tree.
        bestCandidate.cost = pathCost + costs.getDouble(bestCandidate.node.edge);

        queue.add(bestCandidate.clone());
      }
    }
  }

  /**
   * Binary minimum heap that keeps the minimum at position 0.
   */
  static class BinaryHeap {
    Object [] items;
    Comparator comparator;
    int count = 0, capacity;

    BinaryHeap(int capacity, Comparator c) {
      items = new Object[capacity];
      comparator = c;
      this.capacity = capacity;
    }

    BinaryHeap(Object [] items, Comparator c) {
      this.items = items;
      comparator = c;
      count = items.length;

      // Bottom-up heapify; the given array itself becomes the heap's storage.
      for (int i = items.length / 2 - 1; i >= 0; i--) {
        siftDown(i);
      }
    }

    void siftDown(int i) {
      Object tmp = items[i];
      int j = i * 2;

      int last = count - 1;

      while (j < last) {
        if (comparator.compare(items[j], items[j + 1]) > 0) {
          j++;
        }

        if (comparator.compare(tmp, items[j]) > 0) {
          items[i] = items[j];
          i = j;
          j *= 2;
        } else {
          break;
        }
      }

      if (j == last && comparator.compare(tmp, items[j]) > 0) {
        items[i] = items[j];
        i = j;
      }

      items[i] = tmp;
    }

    void add(Object o) {
      if (count == capacity) {
        // Grows by twice the capacity, capped at 1024: 8 slots become 24, and 1000 become 2024.
        capacity += Math.min(2 * capacity, 1024);

        Object[] newItems = new Object[capacity];

        System.arraycopy(items, 0, newItems, 0, items.length);

        items = newItems;
      }

      int index = count;

      if (index > 0) {
        int i = index;
        int j = i / 2;


        for (; i > 0 && comparator.compare(items[j], o) > 0; j /= 2) {
          items[i] = items[j];
          i = j;
        }

        items[i] = o;
      } else {
        items[0] = o;
      }

      count++;
    }

    Object poll() {
      Object ret = items[0];

      items[0] = items[--count];
      siftDown(0);

      return ret;
    }

    boolean isEmpty() {
      return count == 0;
    }

    int size() {
      return count;
    }

    Object get(int i) {
      return items[i];
    }
  }

  /**
   * Candidate-class for the candidate queue.
   */
  static class Candidate implements Cloneable {
    double cost;
    int edgeIndex;
    Node2 node;
    Candidate next;

    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * Leftist tree-node.
   */
  static class Node2 implements Cloneable {

    Node2 left, right;

    /**
     * The leftist tree rank.
     */
    int rank;

    /**
     * The minimum cost edge in this node.
     */
    app.base.Edge edge;

    /**
     * A minimum heap to store the active out-edges of node except for the minimum cost edge.
     */
    BinaryHeap heap;

    /**
     * The number of edges that are stored in the heap.
     */
    int heapSize;

    /**
     * Vertex number in graph of this node.
     */
    int vertex;

    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * Merges two leftist trees into one. The first tree is copied before it is changed.
   *
   * @param a The first leftist tree.
   * @param b The second leftist tree.
   * @return The merged leftist tree.
   */
  Node2 mergeNodes(Node2 a, Node2 b) {
    Node2 heapA, heapB, heapC;

    if (a == null) {
      // A lone tree node has its old links dropped, so it starts as a single-node tree of rank 0.
      b.right = b.left = null;
      b.rank = 0;
      return b;
    }

    // The first tree is cloned so the tree already stored for the parent vertex stays intact.
    // Siblings merge into that same parent tree, and each must see it unchanged.
    heapA = (Node2) a.clone();
    heapA.rank++;

    // Decided from the clone's children before the cost comparison. If b becomes the root, it
    // takes over those children and the rank, so the same side still receives the recursive merge.
    boolean swap = heapA.left == null || (heapA.right != null &&
                                                  heapA.right.rank > heapA.left.rank);

    if (costs.getDouble(heapA.edge) > costs.getDouble(b.edge)) {
      b.left = heapA.left;
      b.right = heapA.right;
      b.rank = heapA.rank;
      heapC = heapA;
      heapA = b;
      heapB = heapC;
    } else {
      heapB = b;
    }

    if (swap) {
      heapA.left = mergeNodes(heapA.left, heapB);
    } else {
      heapA.right = mergeNodes(heapA.right, heapB);
    }

    return heapA;
  }

  /**
   * Stores the node's minimum cost edge, builds the binary heap of its other edges
   * and merges the result with the leftist tree of its parent.
   *
   * @param node The current node's id.
   * @param fromNode The id of the current node's parent in the shortest path tree, or -1.
   */
  void rebuildBucket(int node, int fromNode) {
    // stores min weight edge in bucket
    app.base.Edge minEdge = null;

    app.base.Edge e;
    Node2 merge =
            (fromNode == -1) ?
                    null : nodes[fromNode];

    boolean active;

    double weight;

    // number of active edges besides the minimum weight edge
    int activeEdges = 0;

    // get minimum weight edge of this node
    for (e = vertices[node].firstOutEdge(); e != null; e = e.nextOutEdge()) {
      active = filter.getBool(e);
      weight = costs.getDouble(e);


      if (active) {
        if (minEdge == null) {
          minEdge = e;
        } else {
          if (weight < costs.getDouble(minEdge)) {
            minEdge = e;
          }
          // Counts every active edge after the first one found, so heapSize is the number of
          // active edges minus one. Three active edges give heapSize 2, whichever of them turns
          // out minimal.
          activeEdges++;
        }
      }
    }

    if (minEdge == null) {
      // No sidetrack leaves this vertex, so it shares the parent's tree object without a copy.
      nodes[node] = merge;
      return;
    }

    nodes[node] = new Node2();
    nodes[node].edge = minEdge;
    nodes[node].heapSize = activeEdges;
    nodes[node].vertex = node;

    if (activeEdges > 0) {
      // build heap with remaining active edges
      app.base.Edge [] binaryHeap = new app.base.Edge[activeEdges];
      int i = 0;

      for (e = vertices[node].firstOutEdge(); e != null; e = e.nextOutEdge()) {
        active = filter.getBool(e);

        if (active && e != minEdge) {
          binaryHeap[i++] = e;
        }
      }

      Comparator c = new Comparator() {
        public int compare(Object o1, Object o2) {
          double cost1, cost2;

          cost1 = costs.getDouble(o1);
          cost2 = costs.getDouble(o2);

          return ListSorter.compare(cost1, cost2);
        }
      };

      nodes[node].heap = new BinaryHeap(binaryHeap, c);

    } else {
      nodes[node].heap = null;
    }

    // merge node with predecessor
    nodes[node] = mergeNodes(merge, nodes[node]);
  }

  /**
   * Stores edges on shortest path-tree walking from a to v.
   * Uses 'parents' as map of predecessor edges.
   *
   * @param a Node to walk from.
   * @param v Node to walk to.
   * @param parents Map with predecessor edges.
   * @param p Edge list to store the edges in.
   */
  void collectPath(app.base.Node a, app.base.Node v, app.base.NodePredicate parents, app.base.EdgeList p) {
    app.base.Node currentVertex = a;
    app.base.Edge parentEdge;

    // v must lie on the parent-edge chain starting at a. When a equals v, nothing is added.
    while (currentVertex != v) {
      p.add(parentEdge = (app.base.Edge) parents.get(currentVertex));
      currentVertex = parentEdge.target();
    }
  }

}
