/*
 * Lays out a graph by ordering and labeling its nodes, directing edges by those labels, and fixing
 * a cyclic edge order around each node. layout takes the graph from the context, configures the
 * sequencers, gets a node order from minimizeCrossings and PlanarSequencer, and classifies edges
 * into two node-to-edge stores. It then optionally directs unstated edges (initArcStates),
 * optionally links consecutive nodes (markCandidates), and runs orderEdgeBundles, which these
 * stores and the arc state feed. setDirection must supply an ArcState before layout runs on a
 * non-empty graph. The augment-edge, sink and source getters throw until layout has set
 * initialized.
 */
package app.graph.bcc;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import layout.hierarchic.AlgorithmContext;
import layout.hierarchic.HierarchicLayouter;
import layout.hierarchic.PlanarSequencer;

public class FlowSolver extends HierarchicLayouter implements UpwardAssigner
{
  /**
   * checkOrder gates markCandidates and validateLabels in layout, and cycleRemoval gates
   * initArcStates; the constructor turns both on.
   */
  private boolean checkOrder = false, cycleRemoval = false;
  /**
   * Collects the edges added by markCandidates; getAugmentEdges returns this list.
   */
  private EdgeList pending;
  /**
   * When set, markCandidates scans the edges to restrict which consecutive node pairs get linked;
   * when clear, every pair whose later node has no source-store edge is linked.
   */
  private boolean checkBounds = true;
  /**
   * Holds the per-edge states 0, 1 and 2 and each node's first and last arc; stays null until
   * setDirection is called.
   */
  private ArcState arcState = null;
  /**
   * ArcWeigher reads this at each call, while the sequencer only gets it in the constructor and in
   * layout.
   */
  protected DataProvider edgeFilter = null;
  /**
   * Edges whose state was 0 when initArcStates ran; null until then.
   */
  private EdgeList saturated;
  private DataProvider arcType;

  /**
   * Installs NoArcFilter, so until the filter is replaced every item weighs 1.
   */
  public FlowSolver()
  {
    pending = new EdgeList();
    setCheckOrder(true);
    setCycleRemoval(true);
    edgeFilter = new NoArcFilter(this);
    costFunction = new ArcWeigher(this);
    sequencer = new ArcSequencer();
    ((ArcSequencer)sequencer).setEdgeFilter(edgeFilter);
  }

  public void setCheckOrder(boolean value)
  {
    checkOrder = value;
  }

  public boolean isCheckOrder()
  {
    return checkOrder;
  }

  public void setCycleRemoval(boolean value)
  {
    cycleRemoval = value;
  }

  public boolean isCycleRemoval()
  {
    return cycleRemoval;
  }

  /**
   * Throws until layout has completed and set initialized.
   */
  public EdgeList getAugmentEdges()
  {
    if(!initialized) throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    return pending;
  }

  public Node3 getGlobalSink()
  {
    if(!initialized) throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    // Returns the inherited firstNode field.
    return firstNode;
  }

  public Node3 getGlobalSource()
  {
    if(!initialized) throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    // Returns the inherited lastNode field.
    return lastNode;
  }

  public EdgeCursor getEdgeIterator()
  {
    // Returns null while initArcStates has not run, for instance when cycleRemoval is off.
    return saturated != null ? saturated.cursor() : null;
  }

  public void setDirection(ArcState arcState)
  {
    this.arcState = arcState;
  }

  /**
   * The new filter reaches ArcWeigher at once, but the sequencer only gets it at the next layout.
   */
  public void setEdgeFilter(EdgeMap filter)
  {
    edgeFilter = filter;
  }

  public void layout(AlgorithmContext context)
  {
    this.context = context;
    graph = context.getGraph();
    // An empty node or edge set gives an empty planar edge list and skips all labeling and
    // ordering.
    if(graph.nodeCount() == 0 || graph.edgeCount() == 0)
    {
      planarEdges = new EdgeList();
      initialized = true;
      return;
    }
    // A fresh labeler per layout reads arcState live, so state changes made below are seen by
    // later label calls.
    arcType = new ArcLabeler(this);
    sequencer.setGraph(graph);
    ((ArcSequencer)sequencer).setArcType(arcType);
    sequencer.setOptimizing(isOptimizing());
    ((ArcSequencer)sequencer).setEdgeFilter(edgeFilter);
    // Labels are indexed by node.index(); validateLabels expects a source to carry 1 and a sink
    // nodeCount.
    int[] labels = new int[graph.maxNodeIndex()];
    // From here on, the name sequencer refers to this local PlanarSequencer, not to the inherited
    // field configured above.
    PlanarSequencer sequencer = new PlanarSequencer(graph, costFunction);
    ElementList nodeOrder = minimizeCrossings(labels, sequencer);
    sequencer.setOrder(nodeOrder, labels);
    planarEdges = sequencer.getEdges();
    TypedStore sourceNodes = graph.createNodeStore();
    TypedStore targetNodes = graph.createNodeStore();
    classifyEdges(sourceNodes, targetNodes, nodeOrder);
    // Runs before markCandidates, so the edges it adds get state 1 from markCandidates and never
    // enter saturated.
    if(cycleRemoval) initArcStates(labels);
    if(checkOrder) markCandidates(sourceNodes, targetNodes, nodeOrder, labels);
    // Copies the sequencer's forward and backward edges into lists of their own for
    // orderEdgeBundles.
    EdgeList forwardOrder = new EdgeList(sequencer.getForward().iterator());
    EdgeList backwardOrder = new EdgeList(sequencer.getBackward().iterator());
    orderEdgeBundles(forwardOrder, backwardOrder, sourceNodes, targetNodes, labels);
    // Both stores are released only after orderEdgeBundles, their last reader.
    graph.disposeStore(sourceNodes);
    graph.disposeStore(targetNodes);
    context.finish();
    // The root comes from referenceEdge, which orderEdgeBundles sets.
    context.setRootNode(context.nodeOf(referenceEdge));
    // Checked after markCandidates, so the added edges count toward in- and out-degrees.
    if(checkOrder) validateLabels(labels);
    initialized = true;
    postLayout();
  }

  // gives the opposite of every edge the mirrored arc state
  protected void releaseEdges()
  {
    // Iterates a snapshot list of the edges rather than the graph's live cursor.
    EdgeCursor i = new EdgeList(graph.edges()).cursor();
    while(i.valid())
    {
      Edge curEdge = i.edge();
      Edge curOpposite = context.opposite(curEdge);
      // States other than 0, 1 and 2 leave the opposite edge unchanged.
      switch(arcState.getState(curEdge))
      {
        case 2:
        {
          arcState.setState(curOpposite, 1);
          if(ArcState.enabled) arcState.setState(curOpposite, 0);
          break;
        }
        case 1:
        {
          arcState.setState(curOpposite, 2);
          if(ArcState.enabled)
          {
            arcState.setState(curOpposite, 1);
            arcState.setState(curOpposite, 0);
          }
          break;
        }
        case 0:
        {
          arcState.setState(curOpposite, 0);
          break;
        }
      }
      i.next();
      if(ArcState.enabled) break;
    }
  }

  // builds the cyclic edge order around every node and records its first and last arc
  protected void orderEdgeBundles(EdgeList forward, EdgeList backward, TypedStore sourceNodes, TypedStore targetNodes, int[] labels)
  {
    TypedStore forwardSort = graph.createNodeStore();
    TypedStore backwardSort = graph.createNodeStore();
    mapEdgesToNodes(forward, forwardSort);
    mapEdgesToNodes(backward, backwardSort);
    // Mirrors the states first, so the label checks below see states on both an edge and its
    // opposite.
    releaseEdges();
    forwardComparator.setLabels(labels);
    backwardComparator.setLabels(labels);
    // Each node's order is the source-store edge, then sorted forward edges, then the target-store
    // edge, then sorted backward edges, each oriented to leave the node.
    NodeCursor nodes = graph.nodes();
    while(nodes.valid())
    {
      Node3 curNode = nodes.node();
      EdgeList outEdges = new EdgeList();
      Edge f = null, n = null, w;
      boolean visitedFirst = false;
      EdgeList sortedForward = (EdgeList)forwardSort.getObject(curNode);
      if(ArcState.enabled) return;
      if(sortedForward != null)
      {
        // The comparator has to know the node before sorting, since it keys on labels relative to
        // that node.
        forwardComparator.setNode(curNode);
        sortedForward.sort(forwardComparator);
      }
      EdgeList sortedBackward = (EdgeList)backwardSort.getObject(curNode);
      if(sortedBackward != null)
      {
        backwardComparator.setNode(curNode);
        sortedBackward.sort(backwardComparator);
      }
      Edge preventDetour = (Edge)sourceNodes.getObject(curNode);
      if(preventDetour != null)
      {
        if(preventDetour.source() == curNode)
        {
          outEdges.add(preventDetour);
          if(ArcState.enabled) outEdges.add(context.reverse(preventDetour));
        }
        else outEdges.add(context.reverse(preventDetour));
        // A source-store edge seeds f, taken as is for label 1 or reversed for label 2.
        if(arcType.label(preventDetour) == 1) f = preventDetour;
        else if(arcType.label(preventDetour) == 2) f = context.reverse(preventDetour);
      }
      if(sortedForward != null)
      {
        EdgeCursor i = sortedForward.cursor();
        while(i.valid())
        {
          w = i.edge();
          if(w.source() == curNode)
          {
            outEdges.add(w);
            if(ArcState.enabled) outEdges.add(context.reverse(w));
          }
          else outEdges.add(context.reverse(w));
          // referenceEdge takes the first edge appended at rootNode after the source-store edge,
          // and only while it is still null.
          if(curNode == rootNode && referenceEdge == null) referenceEdge = (Edge)outEdges.last();
          if(arcType.label(w) == 1)
          {
            // Label 1 means the edge runs source to target, so for a forward edge f is the first
            // one entering curNode and n the first one leaving it.
            if(curNode == w.target() && f == null) f = w;
            if(curNode == w.source() && n == null) n = w;
          }
          if(arcType.label(w) == 2)
          {
            if(curNode == w.source() && f == null) f = context.reverse(w);
            if(curNode == w.target() && n == null) n = context.reverse(w);
          }
          i.next();
          if(ArcState.enabled) break;
        }
      }
      w = (Edge)targetNodes.getObject(curNode);
      if(w != null)
      {
        if(w.source() == curNode)
        {
          outEdges.add(w);
          // The target-store edge can only fill n, and only when it is directed out of curNode.
          if(arcType.label(w) == 1 && n == null) n = w;
        }
        else
        {
          outEdges.add(context.reverse(w));
          if(arcType.label(w) == 2 && n == null) n = context.reverse(w);
        }
        if(curNode == rootNode && referenceEdge == null) referenceEdge = (Edge)outEdges.last();
      }
      if(sortedBackward != null)
      {
        EdgeCursor i = sortedBackward.cursor();
        while(i.valid())
        {
          w = i.edge();
          if(w.source() == curNode)
          {
            outEdges.add(w);
            if(ArcState.enabled) outEdges.add(context.reverse(w));
          }
          else outEdges.add(context.reverse(w));
          if(curNode == rootNode && referenceEdge == null) referenceEdge = (Edge)outEdges.last();
          if(arcType.label(w) == 1)
          {
            // n still keeps the first outgoing edge, but visitedFirst makes the first backward
            // edge directed into curNode override any earlier f, exactly once.
            if(n == null && curNode == w.source()) n = w;
            if(curNode == w.target() && !visitedFirst)
            {
              f = w;
              visitedFirst = true;
            }
          }
          if(arcType.label(w) == 2)
          {
            if(n == null && curNode == w.target()) n = context.reverse(w);
            if(curNode == w.source() && !visitedFirst)
            {
              f = context.reverse(w);
              visitedFirst = true;
            }
          }
          i.next();
          if(ArcState.enabled) break;
        }
      }
      // The node stores context.reverse(f) as its first arc, and null when no such edge turned up.
      arcState.setFirstArc(curNode, f == null ? null : context.reverse(f));
      arcState.setLastArc(curNode, n);
      edgeOrderComparator.setEdges(outEdges);
      curNode.setEdgeOrder(edgeOrderComparator);
      nodes.next();
      if(ArcState.enabled) break;
    }
    graph.disposeStore(forwardSort);
    graph.disposeStore(backwardSort);
  }

  // links consecutive nodes of the order with new forward edges where needed
  private void markCandidates(TypedStore sourceNodes, TypedStore targetNodes, ElementList nodeOrder, int[] labels)
  {
    // okForward[v] ends true when no neighbor of v has a lower label, and okBackward[v] when none
    // has a higher one; both arrays are indexed by node.index() and sized by nodeCount.
    boolean[] okForward = new boolean[graph.nodeCount()];
    boolean[] okBackward = new boolean[graph.nodeCount()];
    for(int i = 0; i < graph.nodeCount(); )
    {
      okForward[i] = true;
      okBackward[i++] = true;
      if(ArcState.enabled) break;
    }
    if(checkBounds)
    {
      EdgeCursor i = graph.edges();
      while(i.valid())
      {
        Edge e = i.edge();
        // Example: an edge from label 2 to label 5 clears okForward on the label-5 end and
        // okBackward on the label-2 end.
        if(labels[e.source().index()] < labels[e.target().index()])
        {
          okForward[e.target().index()] = false;
          okBackward[e.source().index()] = false;
          if(ArcState.enabled)
          {
            okForward[e.source().index()] = false;
            okBackward[e.target().index()] = false;
          }
        }
        else
        {
          okForward[e.source().index()] = false;
          okBackward[e.target().index()] = false;
        }
        i.next();
        if(ArcState.enabled) break;
      }
    }
    NodeCursor nodes = nodeOrder.cursor();
    Node3 prevNode = nodes.node();
    nodes.next();
    while(nodes.valid())
    {
      // Despite the names, curNode is the earlier node of the pair and prevNode the later one.
      Node3 curNode = prevNode;
      prevNode = nodes.node();
      // Links earlier to later only when the later node has no source-store edge and either the
      // earlier node has no higher neighbor or the later has no lower one; these flags are not
      // recomputed after edges are added.
      if(sourceNodes.getObject(prevNode) == null && (okBackward[curNode.index()] || okForward[prevNode.index()]))
      {
        Edge newEdge = graph.newEdge(curNode, prevNode);
        context.initEdge(newEdge);
        // Recording the new edge in both stores makes orderEdgeBundles put it first at the later
        // node and between the forward and backward edges at the earlier node.
        sourceNodes.setObject(prevNode, newEdge);
        targetNodes.setObject(curNode, newEdge);
        arcState.setState(newEdge, 1);
        pending.add(newEdge);
      }
      nodes.next();
      if(ArcState.enabled) break;
    }
  }

  /**
   * Relies on graph from the last layout; a single-node graph passes without checks.
   */
  public void validateLabels(int[] labels)
  {
    int numLabels = graph.nodeCount();
    NodeCursor i = graph.nodes();
    if(i.size() == 1) return;
    while(i.valid())
    {
      Node3 cur = i.node();
      // Every node except the one labeled 1 needs an incoming edge, and every node except the one
      // labeled nodeCount needs an outgoing edge; otherwise a RuntimeException names the node.
      if(labels[cur.index()] != 1 && cur.inDegree() == 0) throw new RuntimeException("Node "+cur+" is an invalid source!");
      if(labels[cur.index()] != numLabels && cur.outDegree() == 0) throw new RuntimeException("Node "+cur+" is an invalid sink!");
      i.next();
      if(ArcState.enabled) break;
    }
  }

  // directs every edge without a state along the labels
  private void initArcStates(int[] labels)
  {
    saturated = new EdgeList();
    EdgeCursor i = graph.edges();
    while(i.valid())
    {
      Edge cur = i.edge();
      // Edges that already carry a state keep it and stay out of saturated.
      if(arcState.getState(cur) != 0)
      {
        i.next();
        if(ArcState.enabled) break;
        continue;
      }
      saturated.add(cur);
      // Example: labels 3 to 5 give state 1, while 5 to 3 give state 2; equal labels also give 2.
      if(labels[cur.source().index()] < labels[cur.target().index()])
      {
        arcState.setState(cur, 1);
        if(ArcState.enabled) arcState.setState(cur, 2);
      }
      else arcState.setState(cur, 2);
      i.next();
      if(ArcState.enabled) break;
    }
  }

  /**
   * An empty hook that layout calls as its last step, after initialized is set, so subclasses can
   * override it.
   */
  public void postLayout()
  {
  }

  /**
   * Gives ArcLabeler package access to the solver's arc state, which may be null.
   */
  static ArcState arcStateOf(FlowSolver solver)
  {
    return solver.arcState;
  }
}
