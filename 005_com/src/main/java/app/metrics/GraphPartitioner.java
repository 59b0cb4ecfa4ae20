/*
 * Connectivity utilities over a directed graph. labelComponents finds weak components by flooding
 * from each unlabeled node over in and out edges. labelBlocks finds strong components with an
 * iterative path-based search, and LowLinkVisitor labels edges by biconnected component while
 * flagging cut nodes. Each labeler writes integer labels into a caller-supplied map and returns
 * the count, which groupByLabel or groupEdges then turn into arrays. componentEdges and cycleEdges
 * add new edges to the graph to join components, while markReachable and the collect methods run
 * unbounded or bounded reachability searches.
 */
package app.metrics;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeList;
import graph.base.EdgeMarks;
import graph.base.GraphObject;
import graph.base.Node2;
import graph.base.NodeCursor;
import graph.base.NodeMarks;
import graph.base.NodeStack;
import graph.util.FlagArrayFactory;
import graph.util.ObjectQueue;

public class GraphPartitioner
{
  private GraphPartitioner()
  {
  }
  
  /**
   * Returns one node stack per weakly connected component, indexed by label, with the nodes in
   * graph iteration order.
   */
  public static NodeStack[] findComponents(GraphObject graph_)
  {
    NodeMarks marks_;
    marks_ = FlagArrayFactory.intNodeMap(new int[graph_.nodeCount()]);
    return groupByLabel(graph_, marks_, labelComponents(graph_, marks_));
  }

  /**
   * Sets every node to -1 first, so -1 means unvisited, then floods from each still-unlabeled
   * node; labels run 0 to count-1 in the order seed nodes are met, and an empty graph returns 0.
   */
  public static int labelComponents(GraphObject graph_, NodeMarks marks_)
  {
    NodeCursor cursor_;
    Node2 node_;

    int index_;
    int count_;
    ObjectQueue queue_;

    cursor_ = graph_.nodes();

    while (cursor_.ok())
    {
      marks_.setInt(cursor_.node(), -1);

      cursor_.next();
    }

    count_ = 0;
    // One worklist serves all floods; nodes are labeled as they are pushed, so each enters it at
    // most once and nodeCount slots suffice.
    queue_ = new ObjectQueue(graph_.nodeCount());
    cursor_ = graph_.nodes();

    while(cursor_.ok())
    {
      node_ = cursor_.node();
      index_ = marks_.getInt(node_);

      if (index_ == -1)
      {
        explore(node_, queue_, marks_, count_++);
      }

      cursor_.next();
    }

    return count_;
  }
  
  /**
   * Adds new edges to the graph: for k components, k-1 edges join the last node of each component
   * to the first node of the next, so three components gain two edges; an empty or one-component
   * graph gains none.
   */
  public static EdgeList componentEdges(GraphObject graph_)
  {
    NodeStack[] components_;
    EdgeList edges_;
    Edge edge_;

    edges_ = new EdgeList();
    components_ = findComponents(graph_);

    for (int i = 0; i < components_.length - 1; ++i)
    {
      edge_ = graph_.createEdge(components_[i].lastNode(),
        components_[i + 1].firstNode());

      edges_.add(edge_);
    }

    return edges_;
  }
  
  /**
   * Expects every node to carry a label in 0..count-1, as both labelers leave it; a -1 label would
   * index outside the array.
   */
  public static NodeStack[] groupByLabel(
    GraphObject graph_, NodeMarks marks_, int count_
    )
  {
    NodeStack[] components_;
    NodeCursor cursor_;

    components_ = new NodeStack[count_];

    for (int i = 0; i < count_; ++i)
    {
      components_[i] = new NodeStack();
    }

    cursor_ = graph_.nodes();

    while (cursor_.ok())
    {
      components_[marks_.getInt(cursor_.node())].appendNode(cursor_.node());

      cursor_.next();
    }

    return components_;
  }
  
  /**
   * Reports whether the graph is weakly connected, counting the empty graph as true. Fewer than
   * nodeCount-1 edges cannot connect all nodes, so that case returns false without labeling; e.g.
   * four nodes with two edges fail at once.
   */
  public static boolean isPathLike(GraphObject graph_)
  {
    NodeMarks nodeMarks_;
    
    if (graph_.isEmpty() == true)
    {
      return true;
    }
    
    if (graph_.edgeCount() < graph_.nodeCount() - 1)
    {
      return false;
    }
    
    nodeMarks_ = FlagArrayFactory.intNodeMap(new int[graph_.nodeCount()]);
    
    return labelComponents(graph_, nodeMarks_) <= 1;
  }
  
  /**
   * Floods the component containing node_, giving label_ to each node reached along edges in
   * either direction; node_ is reused as the current node once the loop starts.
   */
  private static void explore(
    Node2 node_, ObjectQueue queue_, NodeMarks marks_, int label_
    )
  {
    Node2 node2_;
    Edge edge_;
    
    queue_.push(node_);
    marks_.setInt(node_, label_);
    
    while(queue_.isEmpty() == false)
    {
      node_ = (Node2)queue_.pop();
      
      // Outgoing edges lead to their targets
      edge_ = node_.firstOutEdge();
      
      while(edge_ != null)
      {
        node2_ = edge_.target();
        
        if (marks_.getInt(node2_) == -1)
        {
          marks_.setInt(node2_, label_);
          queue_.push(node2_);
        }
        
        edge_ = edge_.nextOutEdge();
      }
      
      // Incoming edges lead to their sources
      edge_ = node_.firstInEdge();
      
      while(edge_ != null)
      {
        node2_ = edge_.source();
        
        if (marks_.getInt(node2_) == -1)
        {
          marks_.setInt(node2_, label_);
          queue_.push(node2_);
        }
        
        edge_ = edge_.nextInEdge();
      }
    }
  }
  
  /**
   * Groups edges by biconnected component, one EdgeList per label, leaving self-loops out.
   */
  public static EdgeList[] findComponentsAlt(GraphObject graph_)
  {
    EdgeMarks edgeMarks_;
    
    edgeMarks_ = FlagArrayFactory.intEdgeMap(new int[graph_.edgeCount()]);
    
    return groupEdges(
      graph_, edgeMarks_, countComponents(graph_, edgeMarks_)
      );
  }
  
  /**
   * Counts biconnected components, using a fresh boolean node map for the cut-node flags, which
   * are then discarded.
   */
  public static int countComponents(GraphObject graph_, EdgeMarks marks_)
  {
    return countWithVisitor(

      graph_, marks_,

      FlagArrayFactory.boolNodeMap(new boolean[graph_.nodeCount()])

      );
  }
  

  /**
   * Runs the low-link search over g_, which writes component labels into edgeLabels_ and cut-node
   * flags into nodeMarks_, then returns how many components it closed.
   */
  public static int countWithVisitor(
    GraphObject g_,
    EdgeMarks edgeLabels_,
    NodeMarks nodeMarks_
    )
  {
    LowLinkVisitor visitor_;
    
    visitor_ = new LowLinkVisitor(edgeLabels_, nodeMarks_);
    
    visitor_.begin(g_);
    
    return visitor_.componentCount;
  }
  
  /**
   * Edges labeled -1, such as self-loops, go into no list.
   */
  public static EdgeList[] groupEdges(GraphObject graph_, EdgeMarks marks_, int count_)
  {
    EdgeList[] components_;
    EdgeCursor cursor_;
    int index_;
    
    components_ = new EdgeList[count_];
    
    for (int i = 0; i < count_; ++i)
    {
      components_[i] = new EdgeList();
    }
    
    cursor_ = graph_.edges();
    
    while (cursor_.ok())
    {
      index_ = marks_.getInt(cursor_.edge());
      
      if (index_ > -1)
      {
        components_[index_].add(cursor_.edge());
      }
      
      cursor_.next();
    }
    
    return components_;
  }
  
  /**
   * Adds new edges to the graph and returns them. After finding biconnected components and cut
   * nodes, it picks at most one end node per component and links the picked nodes in a chain, so k
   * picks give k-1 edges. With at most one component nothing is added.
   */
  public static EdgeList cycleEdges(GraphObject graph_)
  {
    EdgeMarks edgeMarks_;
    NodeMarks nodeMarks_;
    EdgeList[] components_;
    EdgeList edgeList_;
    EdgeList subList_;
    EdgeCursor cursor_;
    NodeStack endPoints_;
    Node2 endPoint_;
    Node2 node_;
    Edge edge_;
    
    boolean toggle_;
    
    edgeList_ = new EdgeList();
    
    nodeMarks_ = FlagArrayFactory.boolNodeMap(new boolean[graph_.nodeCount()]);
    edgeMarks_ = FlagArrayFactory.intEdgeMap(new int[graph_.edgeCount()]);
    
    components_ = groupEdges(
      graph_, edgeMarks_, countWithVisitor(graph_, edgeMarks_, nodeMarks_)
      );
    
    if (components_.length <= 1)
    {
      return edgeList_;
    }
    
    endPoints_ = new NodeStack();
    
    for (int i = 0; i < components_.length; ++i)
    {
      subList_ = components_[i];
      
      // A one-edge component is a bridge; its source is picked if it ends a chain on the outgoing
      // side, else its target if it ends one on the incoming side.
      if (subList_.size() == 1)
      {
        edge_ = subList_.firstEdge();
        endPoint_ = null;
        
        if (isChainEnd(edge_.source(), true))
        {
          endPoint_ = edge_.source();
        }
        
        else if (isChainEnd(edge_.target(), false))
        {
          endPoint_ = edge_.target();
        }
      }
      
      else
      {
        endPoint_ = null;
        toggle_ = true;
        
        cursor_ = subList_.edges();
        
        // Scans the component for cut nodes: the first one seen is remembered, and a second
        // distinct one clears the pick and stops, so a pick survives only when the component
        // touches exactly one cut node.
        while(cursor_.ok())
        {
          edge_ = cursor_.edge();
          toggle_ = nodeMarks_.getBool(edge_.source());
          
          if (toggle_ == true)
          {
            if (endPoint_ == null)
            {
              endPoint_ = edge_.source();
            }
            
            toggle_ = (endPoint_ != edge_.source());
            
            if (toggle_ == true)
            {
              endPoint_ = null;
              break;
            }
          }
          
          toggle_ = nodeMarks_.getBool(edge_.target());
          
          if (toggle_ == true)
          {
            if (endPoint_ == null)
            {
              endPoint_ = edge_.target();
            }
            
            toggle_ = (endPoint_ != edge_.target());
            
            if (toggle_ == true)
            {
              endPoint_ = null;
              break;
            }
          }

          cursor_.next();
        }
        
        // The pick then moves to an endpoint of the component's first edge: with edges
        // (a,b),(b,c),(c,a) and cut node c, the first edge (a,b) has source a, not c, so a is
        // picked.
        if (endPoint_ != null)
        {
          edge_ = subList_.firstEdge();
          if (edge_.source() == endPoint_)
          {
            endPoint_ = edge_.target();
          }
          
          else
          {
            endPoint_ = edge_.source();
          }
        }
      }

      if (endPoint_ != null)
      {
        endPoints_.add(endPoint_);
      }
    }

    // The first popped node starts the chain, and each later pop is joined to the previous one by
    // a new edge.
    node_ = endPoints_.popNode();
    
    while (endPoints_.isEmpty() == false)
    {
      endPoint_ = endPoints_.popNode();
      
      edge_ = graph_.createEdge(node_, endPoint_);
      node_ = endPoint_;

      edgeList_.pushEdge(edge_);
    }
    
    return edgeList_;
  }

  /**
   * Degree one always qualifies. Otherwise, with incoming_ true the node needs exactly one more
   * out-edge than in-edges and every in-edge a self-loop; with incoming_ false in and out swap
   * roles. E.g. out-degree 3 and in-degree 2, with both in-edges self-loops, qualifies.
   */
  private static boolean isChainEnd(Node2 node_, boolean incoming_)
  {
    Edge edge_;

    if (node_.degree() == 1)
    {
      return true;
    }

    if (incoming_ == true)
    {
      if ((node_.outDegree() - node_.inDegree()) != 1)
      {
        return false;
      }
      
      edge_ = node_.firstInEdge();
      while(edge_ != null)
      {
        if (edge_.isSelfLoop() == false)
        {
          return false;
        }

        edge_ = edge_.nextInEdge();
      }

      return true;
    }

    else
    {
      if ((node_.inDegree() - node_.outDegree()) != 1)
      {
        return false;
      }

      edge_ = node_.firstOutEdge();
      while(edge_ != null)
      {
        if (edge_.isSelfLoop() == false)
        {
          return false;
        }

        edge_ = edge_.nextOutEdge();
      }

      return true;
    }
  }
  
  /**
   * True when the low-link search closes at most one component.
   */
  public static boolean isBiconnected(GraphObject graph_)
  {
    return countComponents(
      graph_, FlagArrayFactory.intEdgeMap(new int[graph_.edgeCount()])
      ) <= 1;
  }
  
  /**
   * Clears reached_, then sets the entry of every node reachable from start_, start_ included;
   * with directed_ only out-edges are followed.
   */
  public static void markReachable(
    GraphObject graph_, Node2 start_, boolean directed_, boolean[] reached_
    )
  {
    for (int i = 0; i < reached_.length; ++i)
    {
      reached_[i] = false;
    }
    
    traverse(start_, directed_, reached_, null);
  }
  
  /**
   * Same as markReachable, except that an edge whose index is true in blockedEdges_ is never
   * crossed.
   */
  public static void markReachableAvoiding(
    GraphObject graph_, Node2 start_, boolean directed_,
    boolean[] blockedEdges_, boolean[] reached_
    )
  {
    for (int i = 0; i < reached_.length; ++i)
    {
      reached_[i] = false;
    }
    
    traverse(start_, directed_, reached_, blockedEdges_);
  }
  
  public static NodeStack collectSuccessors(
    GraphObject graph_, NodeStack nodes_, int distance_
    )
  {
    // Direction 1 follows only out-edges.
    return collectNearby(graph_, nodes_, distance_, 1);
  }
  
  public static NodeStack collectPredecessors(
    GraphObject graph_, NodeStack nodes_, int distance_
    )
  {
    // Direction -1 follows only in-edges.
    return collectNearby(graph_, nodes_, distance_, -1);
  }
  
  public static NodeStack collectNeighbors(
    GraphObject graph_, NodeStack nodes_, int distance_
    )
  {
    // Direction 0 follows edges both ways.
    return collectNearby(graph_, nodes_, distance_, 0);
  }
  
  // A direction >= 0 follows outgoing edges, <= 0 follows incoming edges
  private static NodeStack collectNearby(
    GraphObject graph_, NodeStack nodes_, int distance_, int direction_
    )
  {
    NodeStack result_;
    NodeStack frontier_;
    NodeStack current_;
    NodeMarks marks_;
    NodeCursor cursor_;
    Node2 node_;
    Node2 node2_;
    Edge edge_;
    
    boolean firstLevel_;
    
    result_ = new NodeStack();
    marks_ = FlagArrayFactory.boolNodeMap(new boolean[graph_.nodeCount()]);
    
    // Returns nodes at distances 1 through distance_ from the start set, level by level, each
    // once. E.g. distance_ 2 on a→b→c→d from {a} gives b and c, while distance_ 0 or less gives
    // nothing.
    if (graph_.isEmpty() || nodes_.isEmpty())
    {
      return result_;
    }
    
    frontier_ = new NodeStack();
    cursor_ = nodes_.nodes();
    
    // Start nodes are marked first, so a path leading back to one of them never adds it to the
    // result.
    while (cursor_.ok())
    {
      node_ = cursor_.node();
      marks_.setBool(node_, true);
      frontier_.appendNode(node_);
      
      cursor_.next();
    }
    
    // The start nodes themselves are not part of the result
    firstLevel_ = true;
    
    while (frontier_.isEmpty() == false)
    {
      // Tested before each expansion, and a level joins the result only after it is expanded, so
      // the last admitted level is still expanded and its children are dropped by this return.
      if (distance_-- < 0)
      {
        return result_;
      }
      
      current_ = frontier_;
      frontier_ = new NodeStack();
      cursor_ = current_.nodes();
      
      while (cursor_.ok())
      {
        node_ = cursor_.node();
        
        if (direction_ >= 0)
        {
          edge_ = node_.firstOutEdge();
          
          while (edge_ != null)
          {
            node2_ = edge_.target();
            
            if (marks_.getBool(node2_) == false)
            {
              marks_.setBool(node2_, true);
              frontier_.appendNode(node2_);
            }
            
            edge_ = edge_.nextOutEdge();
          }
        }
        
        if (direction_ <= 0)
        {
          edge_ = node_.firstInEdge();
          
          while (edge_ != null)
          {
            node2_ = edge_.source();
            
            if (marks_.getBool(node2_) == false)
            {
              marks_.setBool(node2_, true);
              frontier_.appendNode(node2_);
            }
            
            edge_ = edge_.nextInEdge();
          }
        }
        
        cursor_.next();
      }
      
      if (firstLevel_ == true)
      {
        firstLevel_ = false;
      }
      
      else
      {
        result_.appendAll(current_);
      }
    }
    
    return result_;
  }
  
  /**
   * Depth-first marking from start_ with an explicit stack; nodes are marked when pushed, so each
   * is pushed once. reached_ is indexed by node index, and blockedEdges_, when not null, by edge
   * index.
   */
  private static void traverse(
    Node2 start_, boolean directed_, boolean[] reached_, boolean[] blockedEdges_
    )
  {
    NodeStack stack_;
    EdgeCursor cursor_;
    Node2 node_;
    Node2 node2_;
    Edge edge_;
    int index_;
    
    stack_ = new NodeStack();
    stack_.pushNode(start_);
    reached_[start_.index()] = true;
    
    while (stack_.isEmpty() == false)
    {
      node_ = stack_.popNode();
      cursor_ = directed_ ? node_.outEdges() : node_.edges();
      
      while (cursor_.ok())
      {
        edge_ = cursor_.edge();
        
        if (blockedEdges_ == null || !blockedEdges_[edge_.index()])
        {
          node2_ = edge_.opposite(node_);
          index_ = node2_.index();
          
          if (reached_[index_] == false)
          {
            reached_[index_] = true;
            stack_.pushNode(node2_);
          }
        }
        
        cursor_.next();
      }
    }
  }
  
  /**
   * Returns one node stack per strongly connected component, indexed by the order in which
   * components were completed.
   */
  public static NodeStack[] findStrongComponents(GraphObject graph_)
  {
    NodeMarks marks_;
    marks_ = FlagArrayFactory.intNodeMap(new int[graph_.nodeCount()]);
    return groupByLabel(graph_, marks_, resetAndLabel(graph_, marks_));
  }
  
  /**
   * Resets every label to -1 and returns the number of strong components found by labelBlocks.
   */
  public static int resetAndLabel(GraphObject graph_, NodeMarks marks_)
  {
    NodeCursor cursor_;
    
    cursor_ = graph_.nodes();
    
    while (cursor_.ok())
    {
      marks_.setInt(cursor_.node(), -1);
      
      cursor_.next();
    }
    
    return labelBlocks(graph_, marks_);
  }
  
  /**
   * Also true for an empty graph, whose count is 0.
   */
  public static boolean isStronglyConnected(GraphObject graph_)
  {
    NodeMarks nodeMarks_;
    nodeMarks_ = FlagArrayFactory.intNodeMap(new int[graph_.nodeCount()]);
    return resetAndLabel(graph_, nodeMarks_) <= 1;
  }
  
  /**
   * Iterative path-based strong component search. order_ holds 1-based discovery numbers, with 0
   * meaning unvisited. A node leaving the path while on top of lowQueue_ roots a component and
   * takes every unassigned node discovered at or after it. E.g. a→b→c→a: at c, the edge to a pops
   * c and b from lowQueue_, and when a leaves, c, b and a all get label 0.
   */
  private static int labelBlocks(GraphObject graph_, NodeMarks marks_)
  {
    Node2 node_;
    Node2 node2_;
    Edge edge_;
  
    int test_;
    int index_;
    boolean merge_;
    
    int count_ = 0;
    int id_ = 1;
    
    // Record discovery order
    int[] order_;
    
    // Nodes on the depth-first path
    boolean[] onStack_;
    
    // Nodes not yet assigned to a component
    boolean[] inStack_;
    
    // Depth-first path
    ObjectQueue queue_;
    
    // First nodes of the components still open on the path
    ObjectQueue lowQueue_;
    
    // Visited nodes not yet assigned to a component
    ObjectQueue nodeStack_;
    
    // Stores cursor progress for transparent iteration
    Edge[] outIterators_;
    
    NodeCursor cursor_;
    
    onStack_ = new boolean[graph_.nodeCount()];
    inStack_ = new boolean[graph_.nodeCount()];
    
    order_ = new int[graph_.nodeCount()];
    outIterators_ = new Edge[graph_.nodeCount()];
    
    queue_ = new ObjectQueue(graph_.nodeCount());
    lowQueue_ = new ObjectQueue(graph_.nodeCount());
    nodeStack_ = new ObjectQueue(graph_.nodeCount());
    
    cursor_ = graph_.nodes();
    
    while (cursor_.ok() == true)
    {
      node_ = cursor_.node();
      index_ = node_.index();
      
      if (order_[index_] != 0)
      {
        cursor_.next();
        
        continue;
      }
      
      order_[index_] = id_++;
      queue_.push(node_);
      
      onStack_[index_] = true;
      
      lowQueue_.push(node_);
      nodeStack_.push(node_);
      
      inStack_[index_] = true;
      
      while (queue_.isEmpty() == false)
      {
        node_ = (Node2)queue_.peek();
        index_ = node_.index();
        
        // outIterators_ keeps the last edge tried per node, so a node resumes where it stopped
        // each time it is back on top of the path.
        if (outIterators_[index_] == null)
        {
          edge_ = outIterators_[index_] = node_.firstOutEdge();
        }
        
        else
        {
          edge_ = outIterators_[index_] = outIterators_[index_].nextOutEdge();
        }
        
        if (edge_ != null)
        {
          node2_ = edge_.target();
          test_ = node2_.index();
          
          // For an unvisited target the search descends, leaving the current node's iterator to
          // continue later.
          if (order_[test_] == 0)
          {
            order_[test_] = id_++;
            
            queue_.push(node2_);
            
            onStack_[test_] = true;
            
            nodeStack_.push(node2_);
            
            inStack_[test_] = true;
            
            lowQueue_.push(node2_);
            
            continue;
          }
          
          // A target on the path is an ancestor or the node itself, closing a cycle; off the path
          // it merges only if older and still unassigned, since assigned nodes belong to finished
          // components.
          if (onStack_[test_] == true)
          {
            merge_ = order_[test_] <= order_[index_];
          }
          
          else
          {
            merge_ = (order_[test_] < order_[index_]) && inStack_[test_];
          }
          
          // The edge closes a cycle: merge the open components it spans
          if (merge_ == true)
          {
            while (order_[test_] < order_[((Node2)(lowQueue_.peek())).index()])
            {
              lowQueue_.pop();
            }
          }
          
          continue;
        }
        
        node_ = (Node2)(queue_.pop());
        index_ = node_.index();
        
        onStack_[index_] = false;
        
        // Only the node on top of lowQueue_ closes a component; any other node stays in nodeStack_
        // to be labeled along with an ancestor.
        if (node_ == lowQueue_.peek())
        {
          lowQueue_.pop();
          
          while (nodeStack_.isEmpty() == false)
          {
            if (order_[index_] > order_[((Node2)(nodeStack_.peek())).index()])
            {
              break;
            }
            
            node2_ = (Node2)(nodeStack_.pop());
            inStack_[node2_.index()] = false;
            
            marks_.setInt(node2_, count_);
          }
          
          count_++;
        }
      }
      
      cursor_.next();
    }
    
    return count_;
  }
  
  /**
   * Low-link search for biconnected components, overriding hooks of ServerAddress. Edges are
   * stacked as seen. When finishEdge finds that node_ cannot reach above the opposite endpoint,
   * the edges down to that edge form one component and get the next label. The opposite endpoint
   * is flagged in visited as a cut node unless it is the first such split with an empty stack.
   */
  static class LowLinkVisitor
    extends ServerAddress
  {
    int[] lowLink;
    int[] discovery;
    ObjectQueue edgeStack;
    NodeMarks visited;
    EdgeMarks edgeLabels;
    int componentCount;
    boolean hasRootChild;
    
    LowLinkVisitor(EdgeMarks marks_, NodeMarks visited_)
    {
      visited = visited_;
      edgeLabels = marks_;
      hasRootChild = false;
    }
    
    /**
     * Arrays are sized by node capacity because they are indexed by node index; the edge stack
     * holds at most edgeCount entries.
     */
    public void begin(GraphObject g_)
    {
      lowLink = new int[g_.nodeCapacity()];
      discovery = new int[g_.nodeCapacity()];

      edgeStack = new ObjectQueue(g_.edgeCount());

      super.begin(g_);
    }
    
    protected void assignIndex(Node2 node_, int i_)
    {
      lowLink[node_.index()] = (discovery[node_.index()] = i_);
    }
    
    /**
     * Every edge is stacked; tree edges stop there, and self-loops are unstacked and labeled -1.
     * Other edges lower the opposite endpoint's low value to node_'s discovery number when that is
     * smaller.
     */
    protected void visitEdge(Edge edge_, Node2 node_, boolean tree_)
    {
      Node2 opposite_;
      
      edgeStack.push(edge_);
      
      if (tree_ == true)
      {
        return;
      }
      
      // Self-loops belong to no component
      if (edge_.isSelfLoop() == true)
      {
        edgeLabels.setInt(edge_, -1);
        
        edgeStack.pop();
        
        return;
      }
      
      opposite_ = edge_.opposite(node_);
      
      lowLink[opposite_.index()] = Math.min(
        lowLink[opposite_.index()], discovery[node_.index()]
        );
    }
    
    /**
     * hasRootChild is cleared whenever any node finishes.
     */
    protected void finishNode(Node2 node_)
    {
      hasRootChild = false;
    }
    
    /**
     * When node_'s low value is not below the opposite endpoint's discovery number, pops edges
     * down to and including edge_, all labeled with the current count, then advances the count.
     * Either way, node_'s low value is then passed on to the opposite endpoint.
     */
    protected void finishEdge(Edge edge_, Node2 node_)
    {
      Node2 opposite_;
      
      opposite_ = edge_.opposite(node_);
      
      if (lowLink[node_.index()] >= discovery[opposite_.index()])
      {
        do
        {
          if (edgeStack.peek() == edge_)
          {
            edgeLabels.setInt(edgeStack.pop(), componentCount);
            componentCount++;
            
            break;
          }
          
          edgeLabels.setInt(edgeStack.pop(), componentCount);
        }
          
        while (true);
        
        // Leftover stacked edges mean the opposite endpoint also lies in an outer component, so it
        // is flagged; with an empty stack it is flagged only on the second such split, the first
        // just setting hasRootChild.
        if (edgeStack.isEmpty() == false)
        {
          visited.setBool(opposite_, true);
        }

        else if (hasRootChild == true)
        {
          visited.setBool(opposite_, true);
        }

        else
        {
          hasRootChild = true;
        }
      }
      
      lowLink[opposite_.index()] = Math.min(
        lowLink[opposite_.index()], lowLink[node_.index()]
        );
    }
  }
}
