/*
 * Base layout stage whose backward pass stands in a dummy node for each same-layer edge, orders
 * ports around it, and then moves the resulting ports back onto the original edge. applyBackward
 * runs a fixed sequence. collectSequences builds the dummies and records them in a PathCollector.
 * createComparators builds port comparators refined by step weights. processNodes hands each
 * type-0 node to the subclass's processNode. applySequences copies the dummies' ports onto the
 * restored edges and deletes the dummies. The forward pass is left entirely to subclasses.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.LN;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.StepFactory;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.Sorter;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public abstract class AbstractStage implements LayoutStage {
  
  /**
   * Passed as the edgeType argument of each WeightComparator built in createComparators; it is 0
   * unless setFlags changes it.
   */
  private byte flags = 0;
  /**
   * Passed as the distance argument of each WeightComparator; it starts at 4 and changes only
   * through setPriority.
   */
  private int priority = 4;

  protected AbstractStage()
  {
    flags = 0;
    priority = 4;
  }

  public int getPriority()
  {
    return priority;
  }
  
  public void setPriority(int priority) {
    this.priority = priority;
  }
  
  public void setFlags(byte flags) {
    this.flags = flags;
  }
  
  public byte getFlags() {
    return flags;
  }

  public abstract void applyForward(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router);

  /**
   * The steps must run in this order. The comparators are built after the dummies exist, so their
   * slot arrays, sized by nodeSlotCount, cover the dummies and can mark them. applySequences comes
   * last because it reads the dummies' edges and then deletes the dummies.
   */
  public void applyBackward(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router)
  {
    PathCollector collector = collectSequences(graph, layering, nodeInfos, router);

    // Element 0 comes from getComparator(false) and element 1 from getComparator(true), and
    // processNodes receives them in that array order.
    Comparator[] cmps = createComparators(collector, graph, layering, nodeInfos);

    processNodes(cmps[0], cmps[1], graph, layering, nodeInfos, router);

    applySequences(collector, graph, nodeInfos, router);
  }

  /**
   * Visits layers from index 0 upward and, inside each layer, nodes in list order, so processNode
   * sees nodes in layer sequence; if StageFlags.flag is set the walk ends after the first layer.
   */
  protected void processNodes(Comparator sourcePortComparator, Comparator targetPortComparator, LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router)
  {
    boolean flag = StageFlags.flag;

    for (int i = 0; i < layering.size(); i++) {
      LN l2 = layering.getLayer(i).getNodes().firstCell();
      while (l2 != null) {
        Node2 v = (Node2)l2.getInfo();
        
        // only nodes of type 0 are processed
        if (nodeInfos.getNodeInfo(v).getType() == 0) {
          processNode(v, sourcePortComparator, targetPortComparator, graph, nodeInfos, router);
        }

        l2 = l2.succ();
      }
      if (flag) {
        return;
      }
    }
  }
  

  protected abstract void processNode(Node2 node, Comparator sourcePortComparator, Comparator targetPortComparator, LayoutGraph graph, NodeInfoMap nodeInfos, EdgeRouter router);
  

  /**
   * A same-layer edge is acted on only from its source node, so an edge listed at both of its end
   * nodes still gets a single dummy.
   */
  protected PathCollector collectSequences(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router)
  {
    boolean flag = StageFlags.flag;

    PathCollector collector = new PathCollector();

    for (int i = 0; i < layering.size(); i++) {
      LN l2 = layering.getLayer(i).getNodes().firstCell();
      while (l2 != null) {
        Node2 v = (Node2)l2.getInfo();
        NodeInfo node_info = nodeInfos.getNodeInfo(v);
        
        // Nodes without same-layer edges are skipped without reading their edge list.
        if (node_info.getSameLayerEdgeCount() > 0) {
          LN ll = node_info.getFirstSameLayerEdgeCell();
          
          while (ll != null)
          {
            Edge e = (Edge)ll.getInfo();

            // route each edge leaving this node through a new dummy node
            if (e.source().equals(v)) {
              // The dummy is a fresh graph node; registering it ties it to e, so applySequences
              // can later find which edge to restore and take ports from.
              Node2 tmp = graph.createNode();
              collector.register(tmp, e);
              
              // isAbove picks how the dummy is wired to v and e.target(); applySequences later
              // tells the two wirings apart by whether the dummy has out-edges.
              if (nodeInfos.getEdgeInfo(e).isAbove()) {
                router.createReversedEdge(tmp, v, e, false, true);
                router.createEdge(tmp, e.target(), e, false, true);

                if (flag) {
                  router.createEdge(v, tmp, e, true, false);
                  router.createReversedEdge(e.target(), tmp, e, true, false);
                }
                
              } else {
                router.createEdge(v, tmp, e, true, false);
                
                router.createReversedEdge(e.target(), tmp, e, true, false);
              }
            }
            
            ll = ll.succ();
            if (flag) break;
          }
        }
          
        l2 = l2.succ();
      }
      if (flag) {
        return collector;
      }
    }
    
    return collector;
  }

  /**
   * The first pass restores each original edge and copies port data from its dummy's two edges;
   * only after every edge is updated does the second pass remove all registered dummies.
   */
  protected void applySequences(PathCollector collector, LayoutGraph graph, NodeInfoMap nodeInfos, EdgeRouter router)
  {
    boolean flag = StageFlags.flag;

    NodeCursor nc = collector.getNodes().nodes();
    while (nc.ok()) {
      Node2 v = nc.node();
      
      Edge e = collector.getEdge(v);
      // Brings the original edge back into the graph before any of its port data is changed.
      graph.restoreEdge(e);

      EdgeInfo ei = nodeInfos.getEdgeInfo(e);

      // take over the ports of the dummy node's edges
      if (v.outDegree() > 0) {
        Edge edge_u = v.firstOutEdge();
        Edge edge_v = v.lastOutEdge();
        EdgeInfo eiu = nodeInfos.getEdgeInfo(edge_u);
        EdgeInfo eiv = nodeInfos.getEdgeInfo(edge_v);
        
        // The dummy edge that reaches e's source supplies e's source port, and the other edge
        // supplies its target port; a constraint is rewritten only when it differs from e's
        // current one. For example, if edge_u ends at e.source(), edge_u's target port becomes e's
        // source port and edge_v's becomes e's target port; otherwise the roles swap.
        if (edge_u.target() == e.source()) {
          if (eiu.getTargetPortConstraint() != ei.getSourcePortConstraint()) {
            router.setPortConstraint(e, true, eiu.getTargetPortConstraint());
          }
          
          if (eiv.getTargetPortConstraint() != ei.getTargetPortConstraint()) {
            router.setPortConstraint(e, false, eiv.getTargetPortConstraint());
          }
          
          graph.setSourcePointRel(e, graph.getTargetPointRel(edge_u));
          graph.setTargetPointRel(e, graph.getTargetPointRel(edge_v));
        } else {
          if (eiv.getTargetPortConstraint() != ei.getSourcePortConstraint()) {
            router.setPortConstraint(e, true, eiv.getTargetPortConstraint());
          }
          
          if (eiu.getTargetPortConstraint() != ei.getTargetPortConstraint()) {
            router.setPortConstraint(e, false, eiu.getTargetPortConstraint());
          }
          
          graph.setSourcePointRel(e, graph.getTargetPointRel(edge_v));
          graph.setTargetPointRel(e, graph.getTargetPointRel(edge_u));
        }
      } else {
        // Without out-edges the dummy was wired by incoming edges, so their source ends carry the
        // ports, and matching against e.source() again decides which one becomes e's source end.
        Edge edge_w = v.firstInEdge();
        Edge edge_x = v.lastInEdge();
        EdgeInfo eiw = nodeInfos.getEdgeInfo(edge_w);
        EdgeInfo eix = nodeInfos.getEdgeInfo(edge_x);
        
        if (edge_w.source() == e.source()) {
          if (eiw.getSourcePortConstraint() != ei.getSourcePortConstraint()) {
            router.setPortConstraint(e, true, eiw.getSourcePortConstraint());
          }
          
          if (eix.getSourcePortConstraint() != ei.getTargetPortConstraint()) {
            router.setPortConstraint(e, false, eix.getSourcePortConstraint());
          }
          
          graph.setSourcePointRel(e, graph.getSourcePointRel(edge_w));
          graph.setTargetPointRel(e, graph.getSourcePointRel(edge_x));
        } else {
          if (eix.getSourcePortConstraint() != ei.getSourcePortConstraint()) {
            router.setPortConstraint(e, true, eix.getSourcePortConstraint());
          }
          
          if (eiw.getSourcePortConstraint() != ei.getTargetPortConstraint()) {
            router.setPortConstraint(e, false, eiw.getSourcePortConstraint());
          }
          
          graph.setSourcePointRel(e, graph.getSourcePointRel(edge_x));
          graph.setTargetPointRel(e, graph.getSourcePointRel(edge_w));
        }
      }
      
      // Applies the new port points to the restored edge once both ends are set.
      graph.updateEdge(e);
      nc.next();
    }
    // Second pass: every registered dummy is removed, leaving only the original edges.
    nc = collector.getNodes().nodes();
    
    do
    {
      if (!nc.ok()) break;
      graph.removeNode(nc.node());
      nc.next();
      if (flag) break;
    }
    while (!flag);
  }

  /**
   * Builds the port comparators over fresh per-node and per-edge arrays sized by slot counts, so
   * the arrays include the dummy nodes created just before.
   */
  private Comparator[] createComparators(PathCollector collector, LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos)
  {
    boolean flag = StageFlags.flag;

    int[] slots = new int[graph.nodeSlotCount()];
    PortComparators pc0 = PortComparators.create(graph, layering, nodeInfos, slots, new int[graph.nodeSlotCount()], new byte[graph.edgeSlotCount()], new int[graph.edgeSlotCount()], new byte[graph.edgeSlotCount()], new int[graph.edgeSlotCount()], (byte)1, (byte)0);

    // dummy nodes get no slot
    NodeCursor nc = collector.getNodes().nodes();
    
    do
    {
      if (!nc.ok()) break;
      Node2 v = nc.node();
      slots[v.index()] = -1;
      nc.next(); if (flag) break;
    } while (!flag);

    // Each side's existing secondary comparator is wrapped in a WeightComparator that reads step
    // collections from the matching data provider. The wrapping happens only when the returned
    // comparator has the expected side-specific type; otherwise it is returned unchanged.
    Comparator c = pc0.getComparator(true);
    PortComparators.SourceSideComparator srcPortNodeComparator;
    if (c instanceof PortComparators.SourceSideComparator) {
      srcPortNodeComparator = (PortComparators.SourceSideComparator)c;
      srcPortNodeComparator.setSecondary(new WeightComparator(graph
      .getDataProvider(StepFactory.SOURCE_KEY), srcPortNodeComparator
      .getSecondary(), 
      flags, priority));
    }

    Comparator c1 = pc0.getComparator(false);
    PortComparators.TargetSideComparator tgtPortNodeComparator;
    if (c1 instanceof PortComparators.TargetSideComparator) {
      tgtPortNodeComparator = (PortComparators.TargetSideComparator)c1;
      tgtPortNodeComparator.setSecondary(new WeightComparator(graph
      .getDataProvider(StepFactory.TARGET_KEY), tgtPortNodeComparator
      .getSecondary(), 
      flags, priority));
    }
    
    return new Comparator[] { c1, c };
  }

  /**
   * Orders two objects by the wrapped comparator first. When that comparator finds them equal, it
   * orders them by the average StepFactory distance of the step collections the data provider
   * holds for each.
   */
  static class WeightComparator
    implements Comparator, Sorter.Ordering
  {
    private final DataProvider dataProvider;
    private final Comparator tieBreaker;
    private final byte edgeType;
    private final int distance;
    WeightComparator(DataProvider dataProvider, Comparator tieBreaker, byte edgeType, int distance)
    {
      this.dataProvider = dataProvider;
      this.tieBreaker = tieBreaker;
      this.distance = distance;
      this.edgeType = edgeType;
    }
    
    public int compare(Object o1, Object o2) {
      boolean flag = StageFlags.flag;
      
      // The wrapped comparator decides whenever it tells the objects apart; only its ties reach
      // the step weights.
      if ((tieBreaker != null) && 
        (tieBreaker.compare(o1, o2) != 0)) {
        return tieBreaker.compare(o1, o2);
      }
      
      if (dataProvider == null) {
        return 0;
      }
      
      Collection steps1 = (Collection)dataProvider.get(o1);
      Collection steps2 = (Collection)dataProvider.get(o2);
      
      // An object without steps sorts before one with steps, and two objects without steps are
      // equal.
      if ((steps1 == null) && (steps2 == null)) {
        return 0;
      }
      
      if (steps1 == null) {
        return -1;
      }
      
      if (steps2 == null) {
        return 1;
      }
      double o1Distance = 0.0D;
      for (Iterator it = steps1.iterator(); it.hasNext();) {
        o1Distance += ((StepFactory)it.next()).getDistance(edgeType, distance);
        if (flag) {
          break;
        }
      }
      // An empty collection divides 0.0 by 0 and yields NaN, which the final int cast turns into
      // 0, so it ties with any object that has steps.
      o1Distance /= steps1.size();
      
      double o2Distance = 0.0D;
      for (Iterator it = steps2.iterator(); it.hasNext();) {
        o2Distance += ((StepFactory)it.next()).getDistance(edgeType, distance);
        if (flag) {
          break;
        }
      }
      o2Distance /= steps2.size();
      
      // The difference is scaled by 100 and truncated. Averages of 3.0 and 2.5 give 50, so o1
      // sorts after o2, while averages closer than 0.01 give 0 and count as equal.
      return (int)(100.0D * (o1Distance - o2Distance));
    }
  }
  
  /**
   * Keeps the dummy nodes in registration order, each mapped to the same-layer edge it stands for;
   * applySequences relies on both the list and the mapping.
   */
  public static class PathCollector
  {
    private final NodeList2 nodes;
    private final NodeMap nodeToEdge;
    
    public PathCollector()
    {
      nodes = new NodeList2();
      nodeToEdge = Factory.createNodeMap();
    }
    
    public void register(Node2 tmp, Edge e) {
      nodes.add(tmp);
      nodeToEdge.set(tmp, e);
    }
    
    public NodeList2 getNodes() {
      return nodes;
    }
    
    public Edge getEdge(Node2 n) {
      return (Edge)nodeToEdge.get(n);
    }
  }
}
