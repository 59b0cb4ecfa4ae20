package layout.hierarchic;

import app.linked.DataProvider;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.EdgeList;
import app.linked.NodeCursor;
import app.linked.Edge;
import app.linked.TypedStore;
import app.transform.queue.MapNodePriorityQueue;
import app.transform.queue.NodePriorityQueue;

/**
 * Utility class to find shortest path between two nodes.
 */

public class ShortestPathFinder {

  /**
   * Reference on current graph and success flag
   * */
  private Graph graph;

  private NodePriorityQueue queue;

  private TypedStore distances;

  private boolean initialized = false;

  /**
   * Helping structures
   * */
  private TypedStore auxiliaryMap;

  private EdgeMap predecessorEdges;


  /**
   * Constructor for the class.
   *
   */
  public ShortestPathFinder() {}


  /**
   * Initializes the algorithm for one graph structure. All temporary
   * map structures are set up and allocated.
   *
   * @param graph the graph
   */
  public void init(Graph graph) {
    // init and dispose must alternate; a second init without dispose throws.
    if (initialized)throw new RuntimeException("IntDSP.init(): already initialized !");

    this.graph = graph;

    distances = this.graph.x();

    this.queue = new MapNodePriorityQueue(this.graph,distances);

    auxiliaryMap = this.graph.x();

    predecessorEdges = this.graph.y();

    initialized = true;
  }

  /**
   * Releases the queue and all temporary maps.
   *
   */
  public void dispose() {
    if (!initialized)throw new RuntimeException(
                                                "IntDSP.dispose(): not initialized !");

    queue.e();

    graph.a(distances);
    graph.a(auxiliaryMap);
    graph.a(predecessorEdges);

    initialized = false;
  }


  /**
   * Computes the shortest path between two nodes source and target in the given graph when using these
   * edge costs.
   * If the path cannot be found null is returned.
   * @param source the source node
   * @param target the target node
   * @param costs the individual edge costs
   * @return the shortest path between
   */
  public EdgeList shortestPath(Node3 source, Node3 target, DataProvider costs) {
    if (!initialized)throw new RuntimeException("IntDSP.start(): not initialized !");

    int currentCost;
    int oldCost;
    int newCost;

    graph.g();

    // init all distances
    Node3 act;
    Edge edge;

    NodeCursor nodeCursor = graph.r();
    while(nodeCursor.d()) {
      act=nodeCursor.k();
      auxiliaryMap.a(act,Integer.MAX_VALUE);
      nodeCursor.b();
    }

    // init source distance
    auxiliaryMap.a(source,0);

    queue.d();

    queue.a(source,0);

    // run algorithm
    Node3 current;
    while(queue.a() == false){
      // get and extract current node to check
      current = queue.c();
      // current distance of it
      currentCost = auxiliaryMap.b(current);

      // The queue pops the cheapest node first, so an unreachable minimum means no remaining node
      // can be reached.
      if (currentCost == Integer.MAX_VALUE) {
        // all remaining nodes have dist inf, no path
        return null;
      }
      // Stopping at the target is valid because its distance is final once it leaves the queue.
      if (current == target) {
        break;
      }
      edge = current.f();

      while (edge != null) {
        // opposite node over current edge
        act = edge.a(current);

        // distance from source to act over current
        newCost = currentCost + costs.b(edge);

        // current saved distance to act
        oldCost = auxiliaryMap.b(act);

        // An update happens only on strict improvement, so among equal-cost paths the first one
        // found keeps its predecessor edge.
        if (newCost < oldCost) {
          if (queue.a(act)) {
            queue.b(act,newCost);
          } else {
            // insert
            queue.a(act,newCost);
          }

          auxiliaryMap.a(act,newCost);
          predecessorEdges.a(act,edge);
        }
        edge = edge.g();
      }
    }

    // Covers a queue that empties without ever reaching the target.
    if (auxiliaryMap.b(target) == Integer.MAX_VALUE)
      return null;

    EdgeList path = new EdgeList();

    // fetch target node
    act = target;
    // fetch previous edge
    edge = (Edge)predecessorEdges.c(act);

    path.add(edge);

    // Walks predecessor edges back from target to source, prepending each one so the list runs
    // from source to target. If source equals target, predecessorEdges.c(target) is read with no
    // path having been built.
    while (edge.a(act)!=source) {
      // fetch and store previous node
      act=edge.a(act);
      // fetch and store edge
      edge = (Edge)predecessorEdges.c(act);
      path.a(edge);
    }

    return path;
  }

}
