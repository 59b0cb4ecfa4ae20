/*
 * Orders each node's edges by the layer positions of their other end nodes and spaces edge ports
 * evenly along the node sides. orderIndices turns the layer lists into per-node positions, sorts
 * every node's in- and out-edges with IndexComparator, and then calls distributeNodePorts.
 * sortAndDistributePorts instead sorts with caller-supplied comparators before spacing. Nodes for
 * which portData returns a value keep their ports. Out-edges leave from the bottom side and
 * in-edges enter at the top.
 */
package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.util.Sorter;

import java.util.Comparator;

public class SequenceOrdering {
  /**
   * Sorts the edges of every node by the positions of their end nodes
   * within their layers and then distributes the ports of the nodes
   * that have no port data.
   * @param graph the graph object.
   * @param layout the layers, each holding its nodes in sequence.
   * @param portData the data provider that determines the port assignments.
   */
  public static void orderIndices(
          LayoutGraph graph, NodeList2[] layout, DataProvider portData) {
    
    boolean flag = LayoutFlags.flag;

    // compute index from sequence
    int[] indices = new int[graph.nodeCount()];

    {
      for (int layer = 0; layer < layout.length; ++layer)
      {
        {
        int i = 0;
        NodeCursor nc = layout[layer].nodes();

        while (nc.ok()) {
          indices[nc.node().index()] = i;
          nc.next();
          ++i;
          if (flag) {
            break;
          }
        }
      }
        
        if (flag) break;
      }
    }
    // ic0 compares edges by their source's position and ic1 by their target's, so in-edges are
    // ordered by where they come from and out-edges by where they go.
    IndexComparator ic0 = new IndexComparator(indices, true);
    IndexComparator ic1 = new IndexComparator(indices, false);

    NodeCursor nc = graph.nodes();
    
    while(nc.ok()) {
      Node2 n = nc.node();

      n.sortOutEdges(ic1);
      n.sortInEdges(ic0);
      

      nc.next();
      if (flag) {
        return;
      }
    }
    

    distributeNodePorts(graph, portData);
  }
  

  /**
   * Spaces ports over the node's full width: each of n edges gets a slot of width/n and sits at
   * the slot's centre. For example, width 30 with three out-edges gives dx 10 and ports at x+5,
   * x+15 and x+25, in the node's current edge order.
   */
  private static void distributeNodePorts(LayoutGraph graph, DataProvider portData)
  {
    boolean flag = LayoutFlags.flag;
 

    NodeCursor nc = graph.nodes();
    while (true) { if (!nc.ok()) break;
      Node2 v = nc.node();
      double fw = graph.getWidth(v);
      

      // Out-edges get points on the bottom side at y plus height; in-edges further down get points
      // on the top side at y.
      if ((v.outDegree() > 0) && (portData.get(v) == null)) {
        double dx = fw / v.outDegree();
        double x = graph.getX(v) + dx / 2.0D;

        EdgeCursor ec = v.outEdges();
        while(ec.ok()) {
          graph.setSourcePointAbs(ec.edge(), new Point2(x, graph.getY(v) + graph.getHeight(v)));
          x += dx;
          ec.next();
          if (flag) {
            return;
          }
        }
      }
      if ((v.inDegree() > 0) && (portData.get(v) == null)) {
        double dx = fw / v.inDegree();
        double x = graph.getX(v) + dx / 2.0D;

        EdgeCursor ec = v.inEdges();
        while(ec.ok()) {
          graph.setTargetPointAbs(ec.edge(), new Point2(x, graph.getY(v)));
          x += dx;
          ec.next();
          if (flag) {
            return;
          }
        }
      }
      nc.next();
      if (flag) break;
    }
  }
  

  public static void sortAndDistributePorts(LayoutGraph graph, DataProvider portData, Comparator sourcePortComparator, Comparator targetPortComparator)
  {
    boolean flag = LayoutFlags.flag;
 
    // One buffer of edgeCount entries is reused for every node, which suffices because a node's
    // out- or in-edges never outnumber all edges; only the first k entries are sorted and read.
    Edge[] buf = new Edge[graph.edgeCount()];
    
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 v = nc.node();
      double fw = graph.getWidth(v);
      
      if ((v.outDegree() > 0) && (portData.get(v) == null)) {
        double dx = fw / v.outDegree();
        double x = graph.getX(v) + dx / 2.0D;
        int k = 0;
        
        EdgeCursor ecc = v.outEdges();
        while(true) { if (!ecc.ok()) break;
          buf[(k++)] = ecc.edge();
          ecc.next();
          if (flag) break;
        }
        // Out-edges are sorted with targetPortComparator, and in-edges further down with
        // sourcePortComparator. The same centred spacing as in distributeNodePorts then follows,
        // so the sorted order decides the left-to-right port positions.
        Sorter.sort(buf, 0, k, targetPortComparator);
        
        for (int i = 0; i < k; ++i) {
          graph.setSourcePointAbs(buf[i], new Point2(x, graph.getY(v) + graph.getHeight(v)));
          x += dx;
          if (flag) return;
        }
      }
      if ((v.inDegree() > 0) && (portData.get(v) == null)) {
        double dx = fw / v.inDegree();
        double x = graph.getX(v) + dx / 2.0D;
        int k = 0;
        
        EdgeCursor ecc = v.inEdges();
        while(true) { if (!ecc.ok()) break;
          buf[(k++)] = ecc.edge();
          ecc.next();
          if (flag) break;
        }
        Sorter.sort(buf, 0, k, sourcePortComparator);
        
        for (int i = 0; i < k; ++i) {
          graph.setTargetPointAbs(buf[i], new Point2(x, graph.getY(v)));
          x += dx;
          if (flag) return;
        }
      }
      nc.next();
      if (flag) { break;
      }
    }
  }
  
  /**
   * With reversed set, edges compare by their source node's position, otherwise by their target's.
   * The indices array is the one orderIndices filled, held by reference.
   */
  static class IndexComparator implements Comparator
  {
    int[] indices; boolean reversed;
    IndexComparator(int[] indices, boolean reversed) {
      this.indices = indices;
      this.reversed = reversed;
    }
    
    public int compare(Object o1, Object o2) {
      if (reversed) {
        return Sorter.compare(
            indices[((Edge)o1).source().index()], 
            indices[((Edge)o2).source().index()]);
      }
      return Sorter.compare(
          indices[((Edge)o1).target().index()], 
          indices[((Edge)o2).target().index()]);
    }
  }
}
