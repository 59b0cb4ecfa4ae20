/*
 * Orders the nodes within each layer of a layered graph so that fewer edges cross. layout() makes
 * a new node for every edge that ends at a layered node and gives it a negative layer entry, so
 * the cost code can recognise split edges. It then builds per-layer node lists with matching order
 * indices and fills per-edge sign and count arrays that the comparators and cost functions read.
 * Each search picks a pivot layer, places the other layers by barycenter or median values sweeping
 * away from it, optionally swaps neighbouring nodes, and counts crossings; random restarts keep
 * the best order until the iteration count or time limit runs out. When constraints or partition
 * groups exist, every reordering is followed by a re-sort that keeps them, and at the end the new
 * nodes are removed, the work arrays are dropped and the lists are written back into the layering.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.centrality.NodeVisitor;
import com.welneria.obf.centrality.Stats;
import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.util.Random2;
import com.welneria.obf.graph.util.Sorter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Work state from positions through nodeInfos lives only for one call of layout(); most of it is
 * allocated there and set to null again in its finally block, so the private helpers only work
 * during that call.
 */
public class LayerOrderer implements LayoutAlgorithm {
   /**
    * Number of restarts after the first search; zero or a negative value runs only the first
    * search.
    */
   private int iterations = 50;
   /**
    * Enables the neighbour swap passes after each placement step (further gated by the strategy,
    * see optimizeAlways) and the final sweepAll in layout().
    */
   private boolean optimizeEnabled = true;
   /**
    * Lets the swap passes inside a search run even while the crossing strategy is enabled;
    * otherwise an enabled strategy suppresses them there.
    */
   private boolean optimizeAlways = false;
   
   /**
    * Compares nodes by their entries in positions; it holds the array reference, so it sees every
    * later write.
    */
   private Comparator positionComparator;
   /**
    * Milliseconds; checked only before the restart loop and before each restart, so a single
    * search can run past it.
    */
   private long timeLimit = 10000;
   /**
    * Selects barycenter (MODE_AVERAGE) or median placement in optimizeFromAbove and
    * optimizeFromBelow.
    */
   private byte mode = MODE_AVERAGE;
   /**
    * positions holds one float sort key per node id, written by the placement steps and by random
    * restarts; valueBuffer collects the edge values of one node for medianPosition and is sized
    * maxDegree+2.
    */
   private float[] positions, valueBuffer;
   /**
    * Scratch array indexed by slot within a layer, which sortLayer and applyOrder use to rebuild a
    * layer's cell values.
    */
   private Node2[] nodeByIndex;
   /**
    * Per node id, the scale and offset from constraints.computeBounds that map a normalised
    * position into the node's allowed range; allocated only when constraints exist.
    */
   private int[] scaleFactors, offsets;
   /**
    * One reusable list cell per edge index. A null value means the edge is in no counting list;
    * the counting methods set the value when they add the cell and clear it when they remove it.
    */
   private ListCell[] cellByEdge;
   /**
    * Work lists of countLayerPairCrossings, cleared at the start of each layer pair; plain edges
    * are registered in scratch1 and scratch2, halves of split edges in scratch3 and scratch4.
    */
   private CandidateList scratch1, scratch2, scratch3, scratch4;
   /**
    * Per edge id, a side marker; it is used as sign+2 to index crossCounts, so only -2 through 1
    * fit, and -2 is the value the cost code treats as having no side.
    */
   private byte[] forwardSign, backwardSign;
   /**
    * Per edge id, a secondary rank; a positive value changes how the crossing counts treat the
    * edge, puts it first in the comparators, and shifts barycenter and median values by 0.01 per
    * unit.
    */
   private int[] forwardCount, backwardCount;
   /**
    * Values of forwardSign and backwardSign; SIGN_MINUS_TWO marks an edge without a side, which
    * the sign tie-breaks in the cost functions skip.
    */
   static final byte SIGN_MINUS_ONE = -1;
   static final byte SIGN_ZERO = 0;
   static final byte SIGN_ONE = 1;
   static final byte SIGN_MINUS_TWO = -2;
   /**
    * Port comparators taken from PortComparators in layout(); activeForward and activeBackward are
    * the pair countCrossings sorts all edges with, while the reverse pair is installed on nodes by
    * the swap passes.
    */
   private Comparator portFalse, portTrue, reversePortTrue, reversePortFalse, activeForward, activeBackward;
   private LayoutGraph graph;
   /**
    * Node list per layer index; the cell order is the layer's order and is kept in step with
    * orderOf after every reordering.
    */
   private CandidateList[] layers;
   /**
    * layerOf holds each layered node's layer index and, for a node made by layout() at layer i,
    * the value -i-1, so a negative entry marks a node joining the two halves of a split edge.
    * orderOf holds a node's slot in its layer, -1 for the made nodes.
    */
   private int[] layerOf, orderOf;
   /**
    * Partition rank per node id, -1 for nodes without a partition; null unless setupNodeGroups
    * found a rank above zero.
    */
   int[] nodeGroup;
   /**
    * Highest rank per layer; setupNodeGroups stores the same global maximum for every layer.
    */
   int[] layerGroupMax;
   /**
    * Comparator that keeps each group together; set only when groups are in use and reapplied
    * after each reordering.
    */
   Comparator groupComparator;
   /**
    * Created per layout() call from the graph's factory; when non-null it vetoes swaps and
    * re-sorts layers after every reordering.
    */
   private ConstraintHelper constraints;
   /**
    * Crossing strategy from the graph's factory; when enabled it reorders layers itself and
    * restricts which neighbours may swap.
    */
   private CrossingStrategy strategy;
   /**
    * NodeInfo per node id, filled only when the strategy is enabled, which is also the only case
    * in which the swap passes read it.
    */
   private NodeInfo[] nodeInfos;
   public static final byte MODE_AVERAGE = 0; 
   public static final byte MODE_MEDIAN = 1;
   /**
    * Pivot placement states for shuffleAndSweep: lower half, upper half, or any layer.
    */
   private static final int 
      STATE_A = 0, STATE_B = 1, STATE_C = 2;
   /**
    * Per-node tallies of newly registered edges by side, indexed by sign+2, so -2 maps to 0 and 1
    * maps to 3; reset at the start of each count.
    */
   final int[] crossCounts = new int[4];   
   /**
    * Bits returned by the swap passes: FLAG_SWAPPED (4) reports a swap for a strict cost drop,
    * FLAG_EDGE_CHANGED (1) and FLAG_NODE_CHANGED (2) report swaps involving nodes with incoming or
    * outgoing edges; FLAG_MASK covers the two low bits.
    */
   private static final byte 
      FLAG_MASK = 3,
      FLAG_EDGE_CHANGED = 1, FLAG_NODE_CHANGED = 2,
      FLAG_SWAPPED = 4;
   
   public void setOptimizeEnabled(boolean value) {
      optimizeEnabled = value;
   }
   
   public boolean isOptimizeEnabled() {
      return optimizeEnabled;
   }
   
   public void setOptimizeAlways(boolean value) {
      optimizeAlways = value;
   }
   
   public boolean isOptimizeAlways() {
      return optimizeAlways;
   }

   public void setMode(byte value) {
      // Any byte other than the two mode constants throws IllegalArgumentException and leaves the
      // mode unchanged.
      if(!(value==MODE_AVERAGE||value==MODE_MEDIAN)) throw new IllegalArgumentException();
      mode = value;
   }
   
   public byte getMode() {
      return mode;
   }

   public long getTimeLimit() {
      return timeLimit;
   }

   public int getIterations() {
      return iterations;
   }

   public void setIterations(int value) {
      // Read by layout() as the bound of the restart loop.
      iterations = value;
   }

   /**
    * Sets the time limit in milliseconds. 
    */
   public void setTimeLimit(long value) {
      // No range check; zero or less skips every restart, because the elapsed time is compared
      // with it before the first one.
      timeLimit = value;
   }
   
   /**
    * Allocates the four per-edge arrays at edgeIdBound size and passes them, with the layer and
    * order arrays, to PortComparators.create, whose result supplies the port comparators used
    * later; computeOrdering then reads and extends the arrays.
    */
   private PortComparators createComparators(LayoutGraph graph, 
         Layering layering, NodeInfoMap nu, int[] order, int[] layerOf) {
      forwardSign = new byte[graph.edgeIdBound()];
      forwardCount = new int[graph.edgeIdBound()];
      backwardSign = new byte[graph.edgeIdBound()];
      backwardCount = new int[graph.edgeIdBound()];
      return PortComparators.create(graph, layering, nu, layerOf, order, forwardSign, forwardCount, backwardSign, backwardCount, (byte)1, (byte)0);
   }

   private PortComparators computeOrdering(LayoutGraph graph,
         Layering layering, NodeInfoMap nu, int[] order, int[] layerOf) {
      // The arrays must exist before the loop below, because propagateSign reads and writes them
      // by edge id.
      final PortComparators comparators = createComparators(graph, layering, nu, order, layerOf);
      
      // Every edge is visited once per direction, so a side known for one half of a split edge is
      // copied to its partner in both arrays before any ordering or sorting runs.
      EdgeCursor ec = graph.edges();
      while(ec.ok()) {
         Edge e = ec.edge();
         propagateSign(e, forwardSign, backwardSign, layerOf);
         propagateSign(e, backwardSign, forwardSign, layerOf);
         ec.next();
      }
      return comparators;
   }

   /**
    * Acts only on an edge whose side in signs1 is +1 or -1 and whose source is a node made by
    * layout(). The neighbouring edge in that node's outgoing list is taken as the other half, and
    * if it has no side in signs2 yet the sides are mirrored: with signs1[id] = 1 it sets
    * signs2[id] = -1, signs2[id2] = 1 and signs1[id2] = -1. An already assigned signs2[id2] leaves
    * everything unchanged, so the first half visited decides.
    */
   private static void propagateSign(Edge e, byte[] signs1, byte[] signs2, int[] layerOf) {
      final int id = e.id();
      if(Math.abs(signs1[id]) != SIGN_ONE)
         return;
      if(layerOf[e.u().id()]<0) {
         //determine other edge in pair
         int id2 = (e.nextOut()==null ? e.prevOut() : e.nextOut()).id();
         if(signs2[id2] == SIGN_MINUS_TWO) {
            signs2[id] = (byte)-signs1[id];
            signs2[id2] = signs1[id];
            signs1[id2] = (byte)-signs1[id];
         }
      }
   }

   /**
    * Gives every node a random int in positions, stored as a float and cast back when compared,
    * then sorts the edge lists with two comparators: the first orders edges by their target's
    * value, the second by their source's. randomizeOrder calls it before its own edge sort and
    * traversal.
    */
   private void assignRandomOrder(Graph g, final Random2 r)
   {
      NodeCursor nc = g.nodes();
      while(nc.ok()) {
         positions[nc.node().id()] = r.nextInt();
         nc.next();
      }
      //sort the edges by the random positions of their end nodes
      g.sortEdges(new Comparator() {
         public int compare(Object arg0, Object arg1) {
            return Sorter.compareInts((int)positions[((Edge)arg0).w().id()], (int)positions[((Edge)arg1).w().id()]);
         }
      }, 
      new Comparator() {
                public int compare(Object arg0, Object arg1) {
                   return Sorter.compareInts((int)positions[((Edge)arg0).u().id()], (int)positions[((Edge)arg1).u().id()]);
                }
             });
   }

   /**
    * Sorts every edge list with the active comparators first, since the per-node counting walks
    * edges in list order; then sums the crossings of each adjacent layer pair from the last pair
    * to the first. Fewer than two layers yield 0.
    */
   private int countCrossings() {
      sortGraphEdges(graph, activeForward, activeBackward);
      //check ports in pairs of layers
      int sum = 0;
      for(int i = layers.length-1; i > 0; i--) {
         sum += countLayerPairCrossings(layers[i-1], layers[i]);
      }
      return sum;
   }
   
   /**
    * Walks both layers in step, handing the k-th node of above to countForwardCrossings and the
    * k-th node of below to countBackwardCrossings, then finishes the longer layer alone. The
    * scratch lists are shared crosswise: a plain edge registered by one side goes into the list
    * the other side treats as its layer list, so the other endpoint later finds the cell set,
    * removes it and counts what was registered before it. The processing order therefore decides
    * which endpoint registers and which counts.
    */
   private int countLayerPairCrossings(CandidateList above, CandidateList below) {
      ListCell ca = above.firstCell(), cb = below.firstCell();
      int sum = 0;
      scratch1.clear();
      scratch2.clear();
      scratch3.clear();
      scratch4.clear();
      while(ca!=null && cb!=null) {
         sum += countForwardCrossings((Node2)ca.value(), scratch1, scratch3, scratch2)
         + countBackwardCrossings((Node2)cb.value(), scratch2, scratch4, scratch1);
         ca = ca.next();
         cb = cb.next();
      }
      while(true) {
         //consume the rest of the longer layer
         if(ca!=null) {
            sum += countForwardCrossings((Node2)ca.value(), scratch1, scratch3, scratch2);
            ca = ca.next();
         } else if(cb!=null) {
            sum += countBackwardCrossings((Node2)cb.value(), scratch2, scratch4, scratch1);
            cb = cb.next();
         } else break;
      }
      return sum;
   }
   
   /**
    * Returns the number of crossings of the incoming edges of this node.
    */
   private int countForwardCrossings(Node2 n, CandidateList layer, CandidateList incomingPorts, CandidateList lowerPorts) {
      // myOrder is n's slot in its layer and is compared with the targets of edges registered by
      // the other layer; count collects the crossings charged to n's incoming edges.
      int myOrder = orderOf[n.id()], count = 0;
      crossCounts[0] = 
         crossCounts[1] = 
         crossCounts[2] = 
         crossCounts[3] = 0;
      // Each incoming edge falls into one of three cases by its cell value and source: not yet
      // registered, a registered half of a split edge, or a plain edge registered earlier by
      // countBackwardCrossings.
      Edge e = n.firstIn();
      while(e!=null) {
         final int id = e.id();
         ListCell ce = cellByEdge[id];
         // First endpoint met: a split edge registers its other half in incomingPorts, while a
         // plain edge first adds one crossing per open split half and then joins lowerPorts;
         // either way crossCounts records its side so same-side edges of n can be taken back out
         // below.
         if(ce.value() == null) {
            if(layerOf[e.u().id()]<0) {
               //register the other half of the split edge
               final Edge eOut = e.nextOut()==null ? e.prevOut() : e.nextOut();
               ListCell ce2 = cellByEdge[eOut.id()];
               incomingPorts.addCell(ce2);
               ce2.setValue(eOut);
            } else {
               count += incomingPorts.size();
               lowerPorts.addCell(ce);
               ce.setValue(e);
            }
            crossCounts[forwardSign[id] + 2]++;
         } else if(layerOf[e.u().id()]<0) {
            incomingPorts.removeCell(ce);
            ce.setValue(null);
            ListCell ce2 = ce.next();
            while(ce2!=null) {
               count++;
               ce2 = ce2.next();
            }
         } else {
            layer.removeCell(ce);
            ce.setValue(null);
            if(forwardCount[id]>0) {
               ListCell ce2 = ce.prev();
               while(ce2!=null) {
                  count++;
                  ce2 = ce2.prev();
               }
               count += lowerPorts.size() + incomingPorts.size();
            } else {
               // Otherwise an earlier registered edge counts only if its target lies after n or,
               // unless this edge has side -2, its side is greater; then all open entries are
               // added and those n itself registered with the same side are subtracted. Example: n
               // registered two side-0 edges and one side-1 edge before meeting a side-0 edge; if
               // lowerPorts holds only those, 3 is added and crossCounts[2] = 2 subtracted. Side
               // -2 subtracts nothing.
               final byte sign = forwardSign[id];
               ListCell ce2 = ce.prev();
               while(ce2!=null) {
                  final Edge e2 = (Edge)ce2.value();
                  if(orderOf[e2.w().id()] > myOrder ||
                     (sign!=SIGN_MINUS_TWO && forwardSign[e2.id()]>sign))
                     count++;
                  ce2 = ce2.prev();
               }
               count += lowerPorts.size() + incomingPorts.size();
               //subtract the edges of the same sign that were counted
               switch(sign) {
               case SIGN_MINUS_ONE:
                  count -= crossCounts[1];
                  break;
               case SIGN_ZERO:
                  count -= crossCounts[2];
                  break;
               case SIGN_ONE:
                  count -= crossCounts[3];
                  break;
               }
            }
         }
         e = e.nextIn();
      }
      return count;
   }
   
   /**
    * Returns the number of crossings of the outgoing edges of this node.
    */
   private int countBackwardCrossings(Node2 n, CandidateList layer, CandidateList incomingPorts, CandidateList lowerPorts) {
      // Mirror of countForwardCrossings over outgoing edges: targets replace sources in the split
      // test, the sources of registered edges are compared with myOrder, and backwardSign and
      // backwardCount replace the forward arrays.
      int myOrder = orderOf[n.id()], count = 0;
      crossCounts[0] = 
         crossCounts[1] = 
         crossCounts[2] = 
         crossCounts[3] = 0;
      Edge e = n.firstOut();
      while(e!=null) {
         final int id = e.id();
         ListCell ce = cellByEdge[id];
         if(ce.value() == null) {
            if(layerOf[e.w().id()]<0) {
               //register the other half of the split edge
               final Edge eIn = e.nextIn()==null ? e.prevIn() : e.nextIn();
               ListCell ce2 = cellByEdge[eIn.id()];
               incomingPorts.addCell(ce2);
               ce2.setValue(eIn);
            } else {
               count += incomingPorts.size();
               lowerPorts.addCell(ce);
               ce.setValue(e);
            }
            crossCounts[backwardSign[id] + 2]++;
         } else if(layerOf[e.w().id()]<0) {
            incomingPorts.removeCell(ce);
            ce.setValue(null);
            ListCell ce2 = ce.next();
            while(ce2!=null) {
               count++;
               ce2 = ce2.next();
            }
         } else {
            layer.removeCell(ce);
            ce.setValue(null);
            if(backwardCount[id]>0) {
               ListCell ce2 = ce.prev();
               while(ce2!=null) {
                  count++;
                  ce2 = ce2.prev();
               }
               count += lowerPorts.size() + incomingPorts.size();
            } else {
               // Same rule as the forward case, with the source's slot deciding the order test and
               // crossCounts undoing the edges n registered with the same side.
               final byte sign = backwardSign[id];
               ListCell ce2 = ce.prev();
               while(ce2!=null) {
                  final Edge e2 = (Edge)ce2.value();
                  if(orderOf[e2.u().id()] > myOrder ||
                     (sign!=SIGN_MINUS_TWO && backwardSign[e2.id()]>sign))
                     count++;
                  ce2 = ce2.prev();
               }
               count += lowerPorts.size() + incomingPorts.size();
               //subtract the edges of the same sign that were counted
               switch(sign) {
               case SIGN_MINUS_ONE:
                  count -= crossCounts[1];
                  break;
               case SIGN_ZERO:
                  count -= crossCounts[2];
                  break;
               case SIGN_ONE:
                  count -= crossCounts[3];
                  break;
               }
            }
         }
         e = e.nextOut();
      }
      return count;
   }
   
   /**
    * Runs sweepRange over every layer in ascending order and returns the ORed flags.
    */
   private byte sweepAll(int[] order) {
      return sweepRange(0, layers.length-1, order);
   }
   
   /**
    * Passes over layers start to end, descending when start > end, at most 19 times because tries
    * is pre-decremented from 20. change is overwritten by each layer, so another pass follows only
    * when the last layer of a pass reported FLAG_SWAPPED; the result ORs the flags of every layer
    * in every pass. Each layer first gets the reverse port comparators on its nodes.
    */
   private byte sweepRange(int start, int end, int[] order) {
      boolean change = true;
      int tries = 20;
      byte result = 0;
      if(start<=end) {
         while(change && (--tries)>0) {
            change = false;
            for(int i = start; i<=end; i++) {
               CandidateList cl = layers[i];
               assignPortComparators(cl, reversePortFalse, 
               reversePortTrue);
               byte n = optimizeLayer(cl, true, true, order);
               change = (n&FLAG_SWAPPED)!=0;
               result |= n;
            }
         }
      } else {
         while(change && (--tries)>0) {
            change = false;
            for(int i = start; i>=end; i--) {
               CandidateList cl = layers[i];
               assignPortComparators(cl, reversePortFalse, 
               reversePortTrue);
               byte n = optimizeLayer(cl, true, true, order);
               change = (n&FLAG_SWAPPED)!=0;
               result |= n;
            }
         }
      }
      return result;
   }

   /**
    * Left-to-right pass, then right-to-left pass, since Java evaluates the operands of | in order;
    * their flags are ORed.
    */
   private byte optimizeLayer(CandidateList cl, boolean leftE, boolean rightE, int[] order) {
      return (byte)(swapForward(cl, leftE, rightE, order)|
         swapBackward(cl, leftE, rightE, order));
   }

   private byte swapForward(CandidateList cl, boolean leftE, boolean rightE, int[] order) {
      boolean swapped = false;
      ListCell ca = cl.firstCell();
      boolean 
         edgesChanged = false, 
         nodesChanged = false;
      ListCell ca2;
      // A list of size s has s-1 adjacent pairs; ca always holds the right cell, so after a swap
      // the moved node is compared again with its new right neighbour.
      for(int i = 0; i<cl.size()-1; i++) {
         //consider swapping each neighbouring pair
         ca2 = ca;ca = ca.next();
         final Node2 n1 = (Node2)ca2.value();
         final Node2 n2 = (Node2)ca.value();
         // Pairs that must keep their order are skipped: constraints veto first; without
         // constraints, two nodes in different groups do not swap, while an ungrouped node (-1)
         // may pass any node.
         if(constraints!=null) {
            if(constraints.violates(graph, n1, n2)) continue;
         } else if(nodeGroup!=null) {
            int g1 = nodeGroup[n1.id()];
            int g2 = nodeGroup[n2.id()];
            if(g1>=0 && g2>=0 && g1!=g2)
               continue;
         }
         // With the strategy enabled both nodes need NodeInfo in the same component, and pairs
         // with a node of kind 12 or 13 are skipped.
         if(strategy.isEnabled()) {
            if(nodeInfos[n2.id()]==null || 
               nodeInfos[n1.id()]==null ||
               nodeInfos[n1.id()].getComponent()!=
               nodeInfos[n2.id()].getComponent())
            {
               continue;
            }
            final byte kind1 = nodeInfos[n1.id()].getKind(),
               kind2 = nodeInfos[n2.id()].getKind();
            if(kind1 == 12 ||
               kind1 == 13 ||
               kind2 == 12 ||
               kind2 == 13) 
            {
               continue;
            }
         }
         // crossLeft is the cost with n1 left of n2 and crossLeft2 with n2 left; leftE adds the
         // outgoing side via pairCostBackward and rightE the incoming side via pairCostForward.
         // With one side only, the reverse cost is computed only when crossLeft > 0, because costs
         // are never negative, so a zero cost cannot be beaten and the pair falls into the tie
         // case as 0 and 0.
         int crossLeft, crossLeft2 = 0;
         crossLeft = 0;
         if(leftE) {
            crossLeft = pairCostBackward(n1, n2, order);
            if(rightE || crossLeft>0) crossLeft2 = pairCostBackward(n2, n1, order);
         }
         if(rightE) {
            crossLeft += pairCostForward(n1, n2, order);
            if(leftE || crossLeft>0) crossLeft2 += pairCostForward(n2, n1, order);
         }
         if(crossLeft>=crossLeft2) {
            // Example: outgoing costs 2 and 1 plus incoming costs 1 and 0 give 3 against 1, so the
            // nodes swap; order values and cell values are exchanged together to keep orderOf and
            // the list in step, and both nodes' edge lists are re-sorted by the port comparators.
            if(crossLeft>crossLeft2) {
               swapped = true;
               int tmp = order[n1.id()];
               order[n1.id()] = order[n2.id()];
               order[n2.id()] = tmp;  
               //swap the cell values so they remain in sync
               ca2.setValue(n2);
               ca.setValue(n1);
               edgesChanged |= n1.inCount() > 0 || n2.inCount() > 0;
               nodesChanged |= n1.outCount() > 0 || n2.outCount() > 0;
               sortPorts(n1, leftE?reversePortFalse : null, rightE?reversePortTrue : null, true);
               sortPorts(n2, leftE?reversePortFalse : null, rightE?reversePortTrue : null, false);
               continue;
            } 
            {
               //on a tie, compare the crossing costs of both orders
               final int crossLeft1 = 
                  crossingCost(n1, n2, true, true, order);
               final int crossLeft2_0 = 
                  crossingCost(n2, n1, true, true, order);
               // Reached only on equal costs, because the strict case ends with continue; the
               // split-edge costs then decide, swapping when n2 first is cheaper or, with both
               // sides enabled, equal. swapped stays false here, so tie swaps do not set
               // FLAG_SWAPPED and do not by themselves trigger another sweepRange pass.
               if(crossLeft2_0<crossLeft1
                  || (crossLeft2_0==crossLeft1&&leftE&&rightE)) {
                  int tmp = order[n1.id()];
                  order[n1.id()] = order[n2.id()];
                  order[n2.id()] = tmp;
                  ca2.setValue(n2);
                  ca.setValue(n1);
                  edgesChanged |= n1.inCount() > 0 || n2.inCount() > 0;
                  nodesChanged |= n1.outCount() > 0 || n2.outCount() > 0;
                  sortPorts(n1, leftE?reversePortFalse : null, rightE?reversePortTrue : null, true);
                  sortPorts(n2, leftE?reversePortFalse : null, rightE?reversePortTrue : null, false);
               } 
            }
         }
      }
      // FLAG_SWAPPED only for strict drops; the two low bits for any swap involving a node with
      // incoming or outgoing edges.
      return (byte)((swapped?4:0)|(nodesChanged?2:0)|(edgesChanged?1:0));
   }

   private byte swapBackward(CandidateList cl, boolean leftE, boolean rightE, int[] order) {
      boolean swapped = false;
      ListCell ca = cl.lastCell();
      boolean 
         edgesChanged = false, 
         nodesChanged = false;
      ListCell ca2;
      // Mirror of swapForward from the last pair to the first; ca is the left cell and ca2 the
      // right one, so a node moved left is compared again with its new left neighbour.
      for(int i = cl.size()-2; i>=0; i--) {
         //consider swapping each neighbouring pair
         ca2 = ca;ca = ca.prev();
         final Node2 n1 = (Node2)ca.value();
         final Node2 n2 = (Node2)ca2.value();
         if(constraints!=null) {
            if(constraints.violates(graph, n1, n2))
               continue;
         } else if(nodeGroup!=null) {
            int g1 = nodeGroup[n1.id()];
            int g2 = nodeGroup[n2.id()];
            if(g1>=0 && g2>=0 && g1!=g2)
               continue;
         }
         if(strategy.isEnabled()) {
            if(nodeInfos[n2.id()]==null || 
               nodeInfos[n1.id()]==null ||
               nodeInfos[n2.id()].getComponent()!=
               nodeInfos[n1.id()].getComponent())
            {
               continue;
            }
            final byte kind1 = nodeInfos[n1.id()].getKind(),
            kind2 = nodeInfos[n2.id()].getKind();
            if(kind1 == 12 ||
               kind1 == 13 ||
               kind2 == 12 ||
               kind2 == 13) 
            {
               continue;
            }
         }
         int crossLeft, crossLeft2 = 0;
         crossLeft = 0;
         if(leftE) {
            crossLeft = pairCostBackward(n1, n2, order);
            if(rightE || crossLeft>0) crossLeft2 = pairCostBackward(n2, n1, order);
         }
         if(rightE) {
            crossLeft += pairCostForward(n1, n2, order);
            if(leftE || crossLeft>0) crossLeft2 += pairCostForward(n2, n1, order);
         }
         // Same decision as swapForward: a strict drop swaps and sets FLAG_SWAPPED, equal costs
         // defer to crossingCost.
         if(crossLeft>=crossLeft2) {
            if(crossLeft>crossLeft2) {
               swapped = true;
               int tmp = order[n1.id()];
               order[n1.id()] = order[n2.id()];
               order[n2.id()] = tmp;
               //swap the cell values so they remain in sync
               ca2.setValue(n1);
               ca.setValue(n2);
               edgesChanged |= n1.inCount() > 0 || n2.inCount() > 0;
               nodesChanged |= n1.outCount() > 0 || n2.outCount() > 0;
               sortPorts(n1, leftE?reversePortFalse : null, rightE?reversePortTrue : null, true);
               sortPorts(n2, leftE?reversePortFalse : null, rightE?reversePortTrue : null, false);
               continue;
            } 
            {
               //on a tie, compare the crossing costs of both orders
               final int crossLeft1 = 
                  crossingCost(n1, n2, true, true, order);
               final int crossLeft2_0 = 
                  crossingCost(n2, n1, true, true, order);
               // Tie swaps leave swapped unset here too.
               if(crossLeft2_0<crossLeft1
                  || (crossLeft2_0==crossLeft1&&leftE&&rightE)) {
                  int tmp = order[n1.id()];
                  order[n1.id()] = order[n2.id()];
                  order[n2.id()] = tmp;  
                  ca2.setValue(n1);
                  ca.setValue(n2);
                  edgesChanged |= n1.inCount() > 0 || n2.inCount() > 0;
                  nodesChanged |= n1.outCount() > 0 || n2.outCount() > 0;
                  sortPorts(n1, leftE?reversePortFalse : null, rightE?reversePortTrue : null, true);
                  sortPorts(n2, leftE?reversePortFalse : null, rightE?reversePortTrue : null, false);
               }
            }
         }
      }
      return (byte)((swapped?4:0)|(nodesChanged?2:0)|(edgesChanged?1:0));
   }

   /**
    * Compares only the two end edges of each list: while the comparator ranks the first after the
    * last, the end edge is moved with graph.moveEdge and the end is read again. With outgoing true
    * the last edge moves, otherwise the first; the loop stops once that end pair is in order, not
    * when the whole list is sorted. The outgoing list uses leftE and the incoming list rightE,
    * each only with more than one edge; a null comparator skips its list.
    */
   private void sortPorts(Node2 n1, Comparator leftE, 
      Comparator rightE, boolean outgoing) 
   {
      //move edges until the first and last edge are in comparator order
      if(outgoing) {
         if(leftE!=null && n1.outCount()>1) {
            Edge e1 = n1.firstOut();
            Edge e2 = n1.lastOut();
            while(leftE.compare(e1, e2)>0) {
               // The anchor in the edge's other list is its next edge there, or its previous one
               // when it is last.
               if(e2.nextIn()!=null) {
                  graph.moveEdge(e2, e2.nextIn(), e1, 1, 1);
               } else {
                  graph.moveEdge(e2, e2.prevIn(), e1, 0, 1);
               }
               e2 = n1.lastOut();
            }
         }
         if(rightE!=null && n1.inCount()>1) {
            Edge e1 = n1.firstIn();
            Edge e2 = n1.lastIn();
            while(rightE.compare(e1, e2)>0) {
               if(e2.nextOut()!=null) {
                  graph.moveEdge(e2, e1, e2.nextOut(), 1, 1);
               } else {
                  graph.moveEdge(e2, e1, e2.prevOut(), 1, 0);
               }
               e2 = n1.lastIn();
            }
         }
      } else {
         if(leftE!=null && n1.outCount()>1) {
            Edge e1 = n1.lastOut();
            Edge e2 = n1.firstOut();
            while(leftE.compare(e2, e1)>0) {
               if(e2.nextIn()!=null) {
                  graph.moveEdge(e2, e2.nextIn(), e1, 1, 0);
               } else {
                  graph.moveEdge(e2, e2.prevIn(), e1, 0, 0);
               }
               e2 = n1.firstOut();
            }
         } 
         if(rightE!=null && n1.inCount()>1) {
            Edge e1 = n1.lastIn();
            Edge e2 = n1.firstIn();
            while(rightE.compare(e2, e1)>0) {
               if(e2.nextOut()!=null) {
                  graph.moveEdge(e2, e1, e2.nextOut(), 0, 1);
               } else {
                  graph.moveEdge(e2, e1, e2.prevOut(), 0, 0);
               }
               e2 = n1.firstIn();
            }
         }
      }
   }

   /**
    * Sum of leftCost and rightCost; the swap passes call it only with both sides enabled.
    */
   private int crossingCost(Node2 n1, Node2 n2, boolean leftE, boolean rightE, int[] order) {
      int r = 0;
      if(leftE)
         r = leftCost(n1, n2, order);
      if(rightE)
         r += rightCost(n1, n2, order);
      return r;
   }

   /**
    * Crossing cost of the pair for the outgoing split edges of n1.
    */
   private int leftCost(Node2 n1, Node2 n2, int[] order) {
      int countA = 0;
      final int myID = n1.id();
      Edge e2 = n1.firstOut();
      int order3 = order[myID];
      // For each outgoing edge ending at a node made by layout(), the partner is the source of
      // that node's other incoming edge; partners other than n2 add +1 when their order is above
      // n1's and -1 when below. Example: partners at orders 5 and 1 with n1 at 3 give 0.
      while(e2!=null) {
         final int id = e2.w().id();
         if(layerOf[id]<0) {
            Node2 n3 = e2.nextIn()==null ? e2.prevIn().u() : e2.nextIn().u();
            if(n3!=n2) {
               final int order4 = order[n3.id()];
               int diff = order4 - order3;
               countA += diff>0?1:diff<0?-1:0;
            }
         }
         e2 = e2.nextOut();
      }
      return countA;
   }

   /**
    * Crossing cost of the pair for the incoming split edges of n1.
    */
   private int rightCost(Node2 n1, Node2 n2, int[] order) {
      int countB = 0;
      final int myID = n1.id();
      Edge e2 = n1.firstIn();
      int order3 = order[myID];
      // Mirror of leftCost over incoming edges from made nodes, whose partner is the target of
      // that node's other outgoing edge.
      while(e2!=null) {
         final int id = e2.u().id();
         if(layerOf[id]<0) {
            Node2 n3 = e2.nextOut()==null ? e2.prevOut().w() : e2.nextOut().w();
            if(n3!=n2) {
               final int order4 = order[n3.id()];
               int diff = order4 - order3;
               countB += diff>0?1:diff<0?-1:0;
            }
         }
         e2 = e2.nextIn();
      }
      return countB;
   }
   
   private int pairCostForward(Node2 n1, Node2 n2, int[] order) {
      //merge the incoming edges of both nodes and count how many edges of n2
      //precede each edge of n1
      int base = 0, cost = 0;
      Edge e1 = n1.firstIn(), e2 = n2.firstIn();
      while(e1 != null && e2 != null) {
         boolean first = true;
         // Split edges compare by partner: an edge whose partner is the other node of the pair is
         // skipped. When both edges are split and their partners lie on the same side of their own
         // nodes, e1 goes first when its partner's order is higher; equal partners fall back to
         // side, then count. Otherwise e1 goes first when its partner lies left of n1.
         if(layerOf[e1.u().id()]<0) {
            final Edge other1 = e1.nextOut()==null ? e1.prevOut() : e1.nextOut();
            final Node2 n3 = other1.w();
            if(n3==n2) {
               e1 = e1.nextIn();
               continue;
            }
            final boolean before1 = order[n3.id()] < order[n1.id()];
            if(layerOf[e2.u().id()]<0) {
               final Edge other2 = e2.nextOut()==null ? e2.prevOut() : e2.nextOut();
               final Node2 n4 = other2.w();
               if(n4==n1) {
                  e2 = e2.nextIn();
                  continue;
               }
               if((order[n4.id()] < order[n2.id()]) == before1) {
                  final int diff = order[n3.id()] - order[n4.id()];
                  if(diff==0) {
                     final byte sign1 = forwardSign[other1.id()];
                     final byte sign2 = forwardSign[other2.id()];
                     if(sign1 != SIGN_MINUS_TWO && sign2 != SIGN_MINUS_TWO) {
                        if(sign1 < sign2) {
                           first = false;
                        } else if(sign1 == sign2) {
                           final int c1 = forwardCount[other1.id()], 
                              c2 = forwardCount[other2.id()];
                           if(c1!=0 && c2!=0 && c1<c2) {
                              first = false;
                           }
                        }
                     }
                  } else first = diff>0;
               } else first = before1;
            } else first = before1;
         } else if(layerOf[e2.u().id()]<0) {
            final Node2 n4 = e2.nextOut()==null ? e2.prevOut().w() : e2.nextOut().w();
            if(n4==n1) {
               e2 = e2.nextIn();
               continue;
            }
            first = order[n4.id()] >= order[n1.id()];
         } else {
            // Plain edges go by source order; on equal sources a larger backwardSign puts e1
            // second, and on equal sides a larger backwardCount does when both are positive; side
            // -2 on either edge keeps e1 first.
            final int o1 = order[e1.u().id()];
            final int o2 = order[e2.u().id()];
            if(o1==o2) {
               final byte sign1 = backwardSign[e1.id()];
               final byte sign2 = backwardSign[e2.id()];
               if(sign1 != SIGN_MINUS_TWO && sign2 != SIGN_MINUS_TWO) {
                  if(sign1 > sign2) {
                     first = false;
                  } else if(sign1 == sign2) {
                     final int c1 = backwardCount[e1.id()], 
                        c2 = backwardCount[e2.id()];
                     if(c1!=0 && c2!=0 && c1>c2) {
                        first = false;
                     }
                  }
               }
            } else first = o1 < o2;
         }
         if(first) {
            cost += base;
            e1 = e1.nextIn();
         } else {
            base++;
            e2 = e2.nextIn();
         }
      }
      // Once n2's list is exhausted, each remaining n1 edge follows all base edges, except split
      // edges whose partner is n2, which the merge skips as well; with base 0 they would add
      // nothing.
      if(base>0) {
         //the remaining edges of n1 follow all counted edges of n2
         while(e1 != null) {
            if(layerOf[e1.u().id()]<0) {
               if((e1.nextOut()==null ? e1.prevOut().w() : e1.nextOut().w()) != n2) {
                  cost += base;
               }
            } else {
               cost += base;
            }
            e1 = e1.nextIn();
         }
      }
      return cost;
   }
   
   private int pairCostBackward(Node2 n1, Node2 n2, int[] order) {
      //merge the outgoing edges of both nodes and count how many edges of n2
      //precede each edge of n1
      int base = 0, cost = 0;
      // Mirror of pairCostForward over outgoing edges: targets replace sources, partners come from
      // the made node's incoming list, plain edges break ties with forwardSign and forwardCount,
      // and split edges with equal partners use backwardSign and backwardCount.
      Edge e1 = n1.firstOut(), e2 = n2.firstOut();
      while(e1 != null && e2 != null) {
         boolean first = true;
         if(layerOf[e1.w().id()]<0) {
            final Edge other1 = e1.nextIn()==null ? e1.prevIn() : e1.nextIn();
            final Node2 n3 = other1.u();
            if(n3==n2) {
               e1 = e1.nextOut();
               continue;
            }
            final boolean before1 = order[n3.id()] < order[n1.id()];
            if(layerOf[e2.w().id()]<0) {
               final Edge other2 = e2.nextIn()==null ? e2.prevIn() : e2.nextIn();
               final Node2 n4 = other2.u();
               if(n4==n1) {
                  e2 = e2.nextOut();
                  continue;
               }
               if((order[n4.id()] < order[n2.id()]) == before1) {
                  final int diff = order[n3.id()] - order[n4.id()];
                  if(diff==0) {
                     final byte sign1 = backwardSign[other1.id()];
                     final byte sign2 = backwardSign[other2.id()];
                     if(sign1 != SIGN_MINUS_TWO && sign2 != SIGN_MINUS_TWO) {
                        if(sign1 < sign2) {
                           first = false;
                        } else if(sign1 == sign2) {
                           final int c1 = backwardCount[other1.id()], 
                              c2 = backwardCount[other2.id()];
                           if(c1!=0 && c2!=0 && c1<c2) {
                              first = false;
                           }
                        }
                     }
                  } else first = diff>0;
               } else first = before1;
            } else first = before1;
         } else if(layerOf[e2.w().id()]<0) {
            final Node2 n4 = e2.nextIn()==null ? e2.prevIn().u() : e2.nextIn().u();
            if(n4==n1) {
               e2 = e2.nextOut();
               continue;
            }
            first = order[n4.id()] >= order[n1.id()];
         } else {
            final int o1 = order[e1.w().id()];
            final int o2 = order[e2.w().id()];
            if(o1==o2) {
               final byte sign1 = forwardSign[e1.id()];
               final byte sign2 = forwardSign[e2.id()];
               if(sign1 != SIGN_MINUS_TWO && sign2 != SIGN_MINUS_TWO) {
                  if(sign1 > sign2) {
                     first = false;
                  } else if(sign1 == sign2) {
                     final int c1 = forwardCount[e1.id()], 
                        c2 = forwardCount[e2.id()];
                     if(c1!=0 && c2!=0 && c1>c2) {
                        first = false;
                     }
                  }
               }
            } else first = o1 < o2;
         }
         if(first) {
            cost += base;
            e1 = e1.nextOut();
         } else {
            base++;
            e2 = e2.nextOut();
         }
      }
      if(base>0) {
         //the remaining edges of n1 follow all counted edges of n2
         while(e1 != null) {
            if(layerOf[e1.w().id()]<0) {
               if((e1.nextIn()==null ? e1.prevIn().u() : e1.nextIn().u()) != n2) {
                  cost += base;
               }
            } else {
               cost += base;
            }
            e1 = e1.nextOut();
         }
      }
      return cost;
   }
   
   public void layout(LayoutGraph graph, Layering layering,
         NodeInfoMap nu, EdgeRouter edgeRouter)
   {
      // Both helpers come from factories registered on the graph; a null constraint helper turns
      // every constraint branch off.
      strategy = (CrossingStrategy) graph.getFactory(
            LayoutFlags.CROSSING_STRATEGY).create(graph);
      constraints = (ConstraintHelper)graph.getFactory(LayoutFlags.CONSTRAINT_HELPER).create(graph);
      layers = new CandidateList[layering.layerCount()];
      // Half the degree sum is the edge count, so orderOf and layerOf, indexed by node id, get
      // room for the existing nodes plus one new node per edge.
      int maxDegree = 0, edges = 0;
      List newNodes = new ArrayList();
      NodeCursor nc = graph.nodes();
      while(nc.ok()) {
         edges += nu.nodeInfo(nc.node()).getDegree();
         nc.next();
      }
      orderOf = new int[graph.nodeCount()+(edges/2)];
      layerOf = new int[graph.nodeCount()+(edges/2)];
      // NodeInfo is copied per node id only when the strategy is enabled, the only case in which
      // the swap passes look it up.
      if(strategy.isEnabled()) {
         nodeInfos = new NodeInfo[graph.nodeCount()+(edges/2)];
         nc = graph.nodes();
         while(nc.ok()) {
            final NodeInfo ni = nu.nodeInfo(nc.node());
            nodeInfos[nc.node().id()] = ni;
            nc.next();
         }
      }
      // Builds each layer list in the layering's order and numbers its nodes 0, 1, 2 and so on in
      // orderOf.
      for(int i = 0; i<layering.layerCount(); i++) {
         layers[i] = new CandidateList();
         int count = 0;
         final CandidateList cl = layering.getLayer(i).getNodes();
         for(ListCell ca = cl.firstCell(); ca!=null; ca = ca.next()) {
            final Node2 n = (Node2)ca.value();
            final NodeInfo ni = nu.nodeInfo(n);
            final int degree = ni.getDegree();
            // Each edge that has n as its target gets a new node; the flipped flag decides the
            // router calls and whether the source's out or in degree feeds maxDegree.
            if(degree>0) {
               //insert a helper node for every edge that ends at this node
               ListCell ce = ni.getEdges();
               while(ce!=null) {
                  final Edge e = (Edge)ce.value();
                  final EdgeInfo ei = nu.edgeInfo(e);
                  if(e.w()==n) {
                     Node2 n2 = graph.newNode();
                     newNodes.add(n2);
                     if(ei.isFlipped()) {
                        edgeRouter.routeStart(n2, n, e, false, true);
                        edgeRouter.routeEnd(n2, e.u(), e, false, true);
                        maxDegree = Math.max(maxDegree, e.u().outCount());
                     } else {
                        edgeRouter.routeEnd(n, n2, e, true, false); 
                        edgeRouter.routeStart(e.u(), n2, e, true, false);
                        maxDegree = Math.max(maxDegree, e.u().inCount());
                     }
                     // Once any new node exists, maxDegree is at least 2.
                     maxDegree = Math.max(2, maxDegree);
                     // Layer i stores -i-1, so layer 0 gives -1 and every new node has a negative
                     // layer entry, which the split-edge tests depend on.
                     orderOf[n2.id()] = -1;
                     layerOf[n2.id()] = -i-1;
                  }
                  ce = ce.next();
               }
            }
            // maxDegree also covers the largest in or out degree of every layered node, since it
            // sizes valueBuffer.
            maxDegree = Math.max(maxDegree, Math.max(n.outCount(), n.inCount()));
            layers[i].addNode(n);
            orderOf[n.id()] = count;
            layerOf[n.id()] = i;
            count++;
         }
      }
      scratch1 = new CandidateList();
      scratch2 = new CandidateList();
      scratch3 = new CandidateList();
      scratch4 = new CandidateList();

      // Allocated after the new nodes are made, so the bounds read here include them and their
      // edges.
      cellByEdge = new ListCell[graph.edgeCellBound()];
      positions = new float[graph.nodeIdBound()];
      nodeByIndex = new Node2[graph.nodeIdBound()];
      
      //one reusable list cell per edge
      CandidateList all = new CandidateList(); 
      // Fills cellByEdge from the highest index down with cells taken from a scratch list and
      // dropped from it again, one per edge index, for the crossing count to add to and remove
      // from its lists.
      for(int i = graph.edgeCellBound()-1; i >= 0; i--) {
         cellByEdge[i] = all.pollCell(null);
         all.dropFirst();
      }
      // maxDegree+2 slots hold every value medianPosition collects for one node.
      valueBuffer = new float[maxDegree+2];
      positionComparator = new PositionComparator(positions);
      // Sides are computed before sortByNodePorts, which reads them, and before any layer is
      // sorted.
      PortComparators pc = computeOrdering(graph, layering, nu, orderOf, layerOf);
      sortByNodePorts(graph, layers, orderOf);
      // With constraints, each node's bounds are computed once and every layer is sorted by the
      // constraint comparator; otherwise partitions with a rank above zero switch on group
      // sorting.
      if(constraints!=null) {
         scaleFactors = new int[graph.nodeIdBound()];
         offsets = new int[graph.nodeIdBound()];
         constraints.begin(graph, nu, false);
         constraints.computeBounds(graph, offsets, scaleFactors);
         Comparator p = constraints.createComparator(graph, layers, orderOf);
         for(int i = 0; i<layers.length; i++) {
            sortLayer(layers[i], orderOf, p);
         }
      } else if(setupNodeGroups(graph, layers, nu)) {
         groupComparator = new PortComparators.GroupComparator(nodeGroup);
         for(int i = 0; i<layers.length; i++) {
            sortLayer(layers[i], orderOf, groupComparator);
         }
      }
      // The swap and sort code reads this field, so it is set before the try and cleared in
      // finally.
      this.graph = graph;
      try {
         portFalse = pc.getPortComparator(false);
         portTrue = 
            pc.getPortComparator(true);
         reversePortTrue = 
            pc.getReversePortComparator(true);
         reversePortFalse = 
            pc.getReversePortComparator(false);
         // countCrossings sorts every edge list with this pair before counting.
         activeForward = portFalse;
         activeBackward = portTrue;
         long start = System.currentTimeMillis();
         // Fixed seed, so the same input yields the same ordering.
         Random2 r = new Random2(666L);
         // First start: a traversal order from the first layer's first node, without randomness.
         randomizeOrder(graph, layers, orderOf, null);
         strategy.update(layers, orderOf, true);
         // bestSeen keeps the best orderOf found so far; after the first search it holds that
         // search's result.
         int[] bestSeen = new int[orderOf.length];
         int curr = runSearch(r);
         copyInto(orderOf, bestSeen);
         // Restarts run only while time remains and the best count is above zero, and stop as soon
         // as either fails.
         if(System.currentTimeMillis()-start < timeLimit && curr>0) {
            for(int i = 0; i < iterations; i++) {
               if(curr<=0 || System.currentTimeMillis()-start >= timeLimit) {
                  break;
               }
               //randomize the order in two of four rounds, otherwise assign random positions
               if((i&3)<2) {
                  randomizeOrder(graph, layers, orderOf, r);
               } else {
                  // Without groups or constraints positions lie in [0,1); with groups a node of
                  // rank g lands in [2(g+1), 2(g+1)+1), so rank 0 in [2,3) and rank 1 in [4,5),
                  // while an ungrouped node may land anywhere in [0, 2(max+1)); with constraints
                  // values span each node's bounds.
                  if(nodeGroup==null && constraints==null) {
                     for(int k = 0; k<positions.length; k++) {
                        positions[k] = r.nextFloat();
                     }
                  } else if(nodeGroup!=null) {
                     for(int k = 0; k<layers.length; k++) {
                        final CandidateList cl = layers[k];
                        ListCell ca = cl.firstCell();
                        while(ca!=null) {
                           final int idx = ((Node2)ca.value()).id();
                           final int group = nodeGroup[idx];
                           if(group<0) {
                              positions[idx] = r.nextFloat()*(layerGroupMax[k]+1)*2.0f;
                           } else {
                              positions[idx] = r.nextFloat()+(group+1)*2;
                           }
                           ca = ca.next();
                        }
                     }
                  } else for(int k = 0; k<positions.length; k++) {
                     positions[k] = 
                        r.nextFloat()*scaleFactors[k]+offsets[k];
                  }
                  for(int j = 0; j<layers.length; j++) {
                     sortLayer(layers[j], orderOf, positionComparator);
                  }
               }
               strategy.update(layers, orderOf, true);
               // Only a strictly lower count replaces bestSeen; a restart with an equal count is
               // dropped.
               int result = runSearch(r);
               if(result<curr) {
                  copyInto(orderOf, bestSeen);
                  curr = result;
               }
            }
            // Restores the best order into orderOf and the layer lists, since the last restart may
            // have ended worse.
            applyBest(bestSeen);
         }
         // A final sweep over all layers with both sides of each node considered.
         if(optimizeEnabled) {
            sweepAll(orderOf); 
         }
      } finally {
         // Runs even when an exception escapes: re-sorts the layers so constraints or groups hold,
         // ends the constraint session, removes the nodes made at the start and drops the work
         // arrays.
         if(constraints!=null) {
            final Comparator p = constraints.createComparator(graph, layers, orderOf);
            for(int i = 0; i<layers.length; i++) {
               sortLayer(layers[i], orderOf, p);
            }
            constraints.end(graph, nu, false);
         } else if(groupComparator!=null) {
            for(int i = 0; i<layers.length; i++) {
               sortLayer(layers[i], orderOf, groupComparator);
            }
         }
         for(int i = 0; i<newNodes.size(); i++) {
            graph.removeNode((Node2) newNodes.get(i));
         }
         this.graph = null;

         orderOf = null;
         layerOf = null;
         scratch3 = null;
         scratch4 = null;
         scratch1 = null;
         scratch2 = null;
         positions = null;
         cellByEdge = null;
         valueBuffer = null;
         nodeByIndex = null;
         forwardSign = backwardSign = null;
         positionComparator = null;
         forwardCount = backwardCount = null;
         portFalse = portTrue = reversePortTrue = reversePortFalse = 
            activeForward = activeBackward = null;
         groupComparator = null;
         nodeGroup = null;
      }
      // Writes each final list into its layer and lets the strategy release its data; reached only
      // when the try block completed.
      if(layers!=null) {
         for(int i = 0; i<layering.layerCount(); i++) {
            layering.getLayer(i).setNodes(layers[i]);
         }
         strategy.release(layering);
      }
      layers = null;
      strategy = null;
   }
   
   private void sortByNodePorts(LayoutGraph graph, CandidateList[] layers2, int[] order) {
      // Classifies each node by the sides of its edges, forwardSign for incoming and backwardSign
      // for outgoing: 1 when every sided edge is 1, -1 when every one is -1, and 0 when there are
      // none or both occur, since the loop stops at -3, which maps to 0. Example: sides [1,0,1]
      // give 1 and [1,-1] give 0.
      final int[] nodePorts = new int[order.length];
      NodeCursor nc = graph.nodes();
      while(nc.ok()) {
         final Node2 n = nc.node();
         int inPorts = 0;
         EdgeCursor ec = n.edgesCursor();
         while(ec.ok() && inPorts > -3) {
            final Edge e = ec.edge();
            final byte sign;
            if(e.w()==n) {
               sign = forwardSign[e.id()];
            } else {
               sign = backwardSign[e.id()];
            }
            if(sign==-1) {
               inPorts = 
                  inPorts==1 ? -3 : -1;
            } else if(sign==1) {
               inPorts = 
                  inPorts==-1 ? -3 : 1;
            }
            ec.next();
         }
         nodePorts[n.id()] = (inPorts < -1 ? 0 : inPorts);
         nc.next();
      }
      // Compares the second argument's value with the first's, so layers are sorted by descending
      // value: nodes with 1 first, then 0, then -1.
      final Comparator c = new Comparator() {
         public int compare(Object arg0, Object arg1) {
            final Node2 n1 = (Node2)arg0, n2 = (Node2)arg1;
            return Sorter.compareInts(nodePorts[n2.id()], nodePorts[n1.id()]);
         }
      };
      for(int i = 0; i<layers2.length; i++)
         sortLayer(layers2[i], order, c);
   }

   boolean setupNodeGroups(Graph graph, CandidateList[] layers, NodeInfoMap nu) {
      // Reads each layered node's partition rank; groups are used only when at least one node has
      // a partition and the highest rank is above 0, otherwise both group fields are reset to null
      // and false is returned.
      int[] nodeGroup = new int[graph.nodeCount()];
      for(int i = 0; i<nodeGroup.length; i++)
         nodeGroup[i] = -1;
      int found = 0, max = -1;
      for(int i = 0; i<layers.length; i++) {
         CandidateList cl = layers[i];
         for(ListCell ca = cl.firstCell(); ca!=null; ca = ca.next()) {
            Node2 n = (Node2)ca.value();
            Partition p = nu.nodeInfo(n).getPartition();
            if(p!=null) {
               found++;
               int rank = p.getRank();
               nodeGroup[n.id()] = rank;
               max = Math.max(max, rank);
            }
         }
      }
      if(found>0 && max>0) {
         this.nodeGroup = nodeGroup;
         layerGroupMax = new int[layers.length];
         for(int i = 0; i<layerGroupMax.length; i++) {
            layerGroupMax[i] = max;
         }
         // setupNodeGroups is called after strategy is set, yet the null check also covers any
         // other caller.
         if(strategy!=null && strategy.isEnabled()) {
            strategy.initGroups(layers, nodeGroup, layerGroupMax);
         }
         return true;
      }
      this.nodeGroup = null;
      layerGroupMax = null;
      return false;
   }

   static final class PositionComparator implements Comparator {

      final float[] values;
      
      PositionComparator(float[] values)
      {
         this.values = values;
      }
      
      /**
       * Ascending by each node's positions entry.
       */
      public int compare(Object arg0, Object arg1) {
         return Sorter.compareFloats(values[((Node2)arg0).id()], values[((Node2)arg1).id()]);
      }
      
   }
   
   static final class ReversePortOrderComparator implements Comparator {
      
      final byte[] signs, kinds;
      final int[] orders, counts, groups;
      
      ReversePortOrderComparator(int[] groups, byte[] signs, int[] orders, byte[] kinds, int[] counts)
      {
         this.groups = groups;
         this.signs = signs;
         this.kinds = kinds;
         this.orders = orders;
         this.counts = counts;
      }
      
      /**
       * Edge order by, in turn: side ascending; then a positive orders value before a non-positive
       * one, two positive values ascending; then the source's group; then kind; then positive
       * counts first and ascending. Example: orders 3 and 0 put the first edge ahead regardless of
       * the later keys.
       */
      public int compare(Object arg0, Object arg1) {
         final Edge e1 = (Edge)arg0, e2 = (Edge)arg1;
         final int v1 = 
            Sorter.compareInts(signs[e1.id()], signs[e2.id()]);
          if(v1!=0) return v1;
         int c1 = orders[e1.id()];
         int c2 = orders[e2.id()];
         //edges with a positive value come first
         if(c1 > 0) {
            if(c2 > 0) {
               return Sorter.compareInts(c1, c2);
            }
            return -1;
         } 
         if(c2 > 0) {
            return 1;
         } 
         final int v0 = 
            Sorter.compareInts(groups[e1.u().id()], groups[e2.u().id()]);
         if(v0!=0) return v0;
         final int v2 = 
            Sorter.compareInts(kinds[e1.id()], kinds[e2.id()]);
          if(v2!=0) return v2;
         
         c1 = counts[e1.id()];
         c2 = counts[e2.id()];
         
         if(c1 > 0) {
            if(c2 > 0) {
               return Sorter.compareInts(c1, c2);
            }
            return -1;
         } 
         if(c2 > 0) {
            return 1;
         } 
         
         return 0;
      }
      
   }
   
   static class PortOrderComparator implements Comparator {

      final byte[] signs, kinds;
      final int[] orders, counts, groups;
      
      PortOrderComparator(int[] groups, byte[] signs, int[] orders, byte[] kinds, int[] counts)
      {
         this.groups = groups;
         this.signs = signs;
         this.kinds = kinds;
         this.orders = orders;
         this.counts = counts;
      }
      
      /**
       * Same keys as ReversePortOrderComparator in another priority: kind, positive counts, the
       * target's group, side, then positive orders.
       */
      public int compare(Object arg0, Object arg1) {
         final Edge e1 = (Edge)arg0, e2 = (Edge)arg1;
        final int v2 = 
           Sorter.compareInts(kinds[e1.id()], kinds[e2.id()]);
        if(v2!=0) return v2;
        
        int c1 = counts[e1.id()];
        int c2 = counts[e2.id()];
        
        //edges with a positive value come first
        if(c1 > 0) {
           if(c2 > 0) {
              return Sorter.compareInts(c1, c2);
           }
           return -1;
        } 
        if(c2 > 0) {
           return 1;
        }
        
        final int v0 = 
           Sorter.compareInts(groups[e1.w().id()], groups[e2.w().id()]);
        if(v0!=0) return v0;
        final int v1 = 
           Sorter.compareInts(signs[e1.id()], signs[e2.id()]);
         if(v1!=0) return v1;
        c1 = orders[e1.id()];
        c2 = orders[e2.id()];

         if(c1 > 0) {
            if(c2 > 0) {
               return Sorter.compareInts(c1, c2);
            }
            return -1;
         } 
         if(c2 > 0) {
            return 1;
         } 
         return 0;
      }
      
   }

   /**
    * Reorders the nodes of the layers by a depth first traversal, starting at
    * the first node or, if a random generator is given, at a random node.
    */
   void randomizeOrder(Graph g, final CandidateList[] layers, int[] order, Random2 r) {
      Node2 n = null;
      // cells and layerIndex are indexed by node id; layerIndex stores layer+1, so 0 marks nodes
      // outside every layer, such as those made by layout(), which the visitor then leaves in
      // place.
      final ListCell[] cells = new ListCell[g.nodeCount()];
      final int[] layerIndex = new int[g.nodeCount()];
      for(int i = 0; i<layers.length; i++) {
         final CandidateList cl = layers[i];
         if(n == null)
            n = (Node2)cl.firstNode();
         for(ListCell ca = cl.firstCell(); ca!=null; ca = ca.next()) {
            final Node2 n2 = (Node2)ca.value();
            cells[n2.id()] = ca;
            layerIndex[n2.id()] = i+1;
         }
      }
      // With a generator, the start node is the one at a random offset of the node cursor, nodes
      // and edges get a random arrangement, and order is zeroed.
      if(r!=null) {
         //pick a random start node
         int count = r.nextInt(g.nodeCount());
         NodeCursor nc = g.nodes();
         while(nc.ok()) {
            final Node2 n2 = nc.node();
            if(count==0) {
               n = n2;
               break;
            }
            nc.next();
            count--;
         }
         assignRandomOrder(g, r);
         Arrays.fill(order, 0);
      }
      // Edge lists are sorted by side before the traversal reads them.
      g.sortEdges(new PortComparators.SignComparator(backwardSign), 
         new PortComparators.SignComparator(forwardSign));
      // Each visited node's cell moves to the end of its layer, so each layer ends up in visit
      // order; visit-all is set and the traversal starts at n.
      NodeVisitor m = new NodeVisitor() {
         protected void visit(Node2 node, int rank) {
            ListCell ca = cells[node.id()];
            int idx = layerIndex[node.id()]-1;
            if(idx>=0) {
               CandidateList cl = layers[idx];
               //move to end
               cl.removeCell(ca);
               cl.addCell(ca);
            }
         }
      };
      m.setReversed(false);
      m.setVisitAll(true);
      m.start(g, n);
      // Constraints or groups then re-sort each layer, which also renumbers order; otherwise order
      // is renumbered from the visit order.
      if(constraints!=null) {
         final Comparator p = constraints.createComparator(g, layers, order);
         for(int i = 0; i<layers.length; i++) {
            sortLayer(layers[i], order, p);
         }
         return;
      }
      if(groupComparator!=null) {
         for(int i = 0; i<layers.length; i++) {
            sortLayer(layers[i], order, groupComparator);
         }
         return;
      }
      for(int i = 0; i<layers.length; i++)
         assignIndices(layers[i], order);
   }
   
   private int runSearch(Random2 r) {
      Stats.reset();
      boolean better = false;
      int minima = Integer.MAX_VALUE, curr = Integer.MAX_VALUE;
      int[] order = new int[orderOf.length];
      // Alternates the pivot between the lower and upper half of the layers, starting with a
      // random one; stops after two results worse than the best, six that tie it, or a count of 0.
      // Example: counts 10, 8, 9, 9 stop after the second 9 with minima 8.
      int state = r.nextInt(2), 
         misses = 0, found = 0;
      while(found < 2 && misses < 6 && minima > 0) {
         curr = shuffleAndSweep(state, r);
         if(curr<minima) {
            minima = curr;
            better = true;
            copyInto(orderOf, order);
         } else if(curr>minima) {
            found++;
         } else {
            misses++;
         }
         //alternate the pivot placement
         state = (state+1)%2;
      }
      // The best order is copied back only when the last result was worse; on a tie the current
      // order already has the best count.
      if(better) {
         //restore the best order found
         if(curr>minima) {
            applyBest(order);
         }
      }
      return minima;
   }

   private void assignPortComparators(CandidateList ca1, Comparator leftE, Comparator rightE) {
      // A null comparator leaves that side of each node unchanged.
      if(leftE!=null||rightE!=null) {
         ListCell ca = ca1.firstCell(); 
         while(ca!=null) {
            Node2 n1 = (Node2)ca.value();
            if(leftE!=null) n1.setInComparator(leftE);
            if(rightE!=null) n1.setOutComparator(rightE);
            ca = ca.next();
         }
      }
   }
   
   private void sortGraphEdges(Graph g, Comparator leftE, Comparator rightE) {
      if(leftE!=null||rightE!=null) {
         g.sortEdges(leftE, rightE);
      }
   }
   
   /**
    * State 0 picks nextInt(L)/2, in 0..(L-1)/2, and state 1 picks (L+nextInt(L))/2, in L/2..L-1;
    * with L = 6 that is 0..2 or 3..5. The pivot layer keeps its order: lower layers are placed
    * against index+1 going down to 0, then higher layers against index-1 going up. Swap passes
    * follow unless an enabled strategy lacks optimizeAlways, and the crossing count is returned.
    */
   private int shuffleAndSweep(int state, Random r) {
      int n = 0;
      if(state==0) {
         n = r.nextInt(layers.length)/2;
      } 
      if(state==1) {
         n = (layers.length+r.nextInt(layers.length))/2;
      } 
      if(state == 2) {
         n = r.nextInt(layers.length);
      }
      strategy.setPivot(n);
      //sweep upwards from the pivot layer, then downwards
      for(int i = n-1; i>=0; i--) {
         optimizeFromBelow(layers, i, orderOf);
      }
      for(int i = n+1; i<layers.length; i++) {
         optimizeFromAbove(layers, i, orderOf);
      }
      if(optimizeEnabled 
            && (!strategy.isEnabled()||optimizeAlways)
      ) {
         sweepAll(orderOf); 
      }
      return countCrossings();
   }

   void optimizeFromAbove(CandidateList[] layers2, int i, int[] order) {
      CandidateList cl = layers2[i-1], 
         cl2 = layers2[i];
      int sizePrev = cl.size();
      int sizeCur = cl2.size();
      // Starting at 1 means the normalisation below never stretches positions that all stay under
      // 1.
      float maxPosAbove = 1;
      for(ListCell ca = cl2.firstCell(); ca!=null; ca = ca.next()) {
         final Node2 n2 = (Node2)ca.value();
         final int idx = n2.id();
         float val = 0;
         // Value from n's outgoing edges, whose other ends sit in layer i-1.
         switch(mode) {
         case MODE_AVERAGE:
            val = barycenter(n2, 
                  sizeCur, false, sizePrev, order);
            break;
         case MODE_MEDIAN:
            val = medianPosition(n2, sizeCur, false, sizePrev, order);
            break;
         }
         //the current order breaks ties
         positions[idx] = val + ((float)order[idx])/(sizePrev*200);
         // Grouped nodes are shifted into bands: with a previous layer of 4, rank 0 adds 10 and
         // rank 1 adds 20; ungrouped nodes are stretched by 2(max+1) across all bands.
         if(nodeGroup!=null) {
            final int g = nodeGroup[idx];
            if(g<0) {
               positions[idx] = 2.0f*positions[idx]*(layerGroupMax[i]+1);
            } else {
               positions[idx] += ((g+1)*((sizePrev+1)*2));
            }
         }
         if(maxPosAbove < positions[idx]) {
            maxPosAbove = positions[idx];
         }
      }
      // Normalises by the largest position, then maps each node into its own bounds.
      if(constraints!=null) {
         for(ListCell ca = cl2.firstCell(); ca!=null; ca = ca.next()) {
            final Node2 n2 = (Node2)ca.value();
            final int idx = n2.id();
            //spread out these positions
            positions[idx] = 
               (positions[idx]/maxPosAbove)*scaleFactors[idx]+offsets[idx];
         }
      }
      if(strategy.isEnabled()) {
         strategy.reorder(cl2, i, positions, order, true);
      } else {
         sortLayer(cl2, order, positionComparator);
      }
      // After placing, one swap pass considers only outgoing edges, toward layer i-1, and then
      // that layer's nodes get portTrue as their outgoing comparator.
      if(optimizeEnabled && (!strategy.isEnabled() || optimizeAlways)) {
         assignPortComparators(cl2, reversePortFalse, null);
         optimizeLayer(cl2, true, false, order);
         assignPortComparators(cl, null, portTrue);
      }
   }
   
   void optimizeFromBelow(CandidateList[] layers2, int i, int[] order) {
      CandidateList cl = layers2[i+1], 
         cl2 = layers2[i];
      int sizeNext = cl.size();
      int sizePrev = cl2.size();
      float maxPosBelow = 1;
      for(ListCell ca = cl2.firstCell(); ca!=null; ca = ca.next()) {
         final Node2 n2 = (Node2)ca.value();
         final int idx = n2.id();
         float val = 0;
         // Value from n's incoming edges, whose other ends sit in layer i+1; sizePrev is the size
         // of layer i itself.
         switch(mode) {
         case MODE_AVERAGE:
            val = barycenter(n2, sizePrev, true, sizeNext, order);
            break;
         case MODE_MEDIAN:
            val = medianPosition(n2, sizePrev, true, sizeNext, order);
            break;
         }
         //the current order breaks ties
         positions[idx] = val + ((float)order[idx])/(sizeNext*200);
         if(nodeGroup!=null) {
            final int g = nodeGroup[idx];
            if(g<0) {
               positions[idx] = 2.0f*positions[idx]*(layerGroupMax[i]+1);
            } else {
               positions[idx] += ((g+1)*((sizeNext+1)*2));
            }
         }
         if(maxPosBelow < positions[idx]) {
            maxPosBelow = positions[idx];
         }
      }
      if(constraints!=null) {
         for(ListCell ca = cl2.firstCell(); ca!=null; ca = ca.next()) {
            final Node2 n2 = (Node2)ca.value();
            final int idx = n2.id();
            //spread out these positions
            positions[idx] = 
               (positions[idx]/maxPosBelow)*scaleFactors[idx]+offsets[idx];
         }
      }
      if(strategy.isEnabled()) {
         strategy.reorder(cl2, i, positions, order, false);
      } else {
         sortLayer(cl2, order, positionComparator);
      }
      // Mirror of optimizeFromAbove: one swap pass over the incoming side only, then layer i+1's
      // nodes get portFalse as their incoming comparator.
      if(optimizeEnabled && (!strategy.isEnabled() || optimizeAlways)) {
         assignPortComparators(cl2, null, reversePortTrue);
         optimizeLayer(cl2, false, true, order);
         assignPortComparators(cl, portFalse, null);
      }
   }
   
   private float medianPosition(
      Node2 n, int layerSize, boolean above, int layerSize2, int[] order)
   {
      int count = 0;
      // Incoming edges use the source's order; outgoing edges use the target's order, or for a
      // made node the order of the node at the other end of the split edge. A side of -1 subtracts
      // 0.3, a side of 1 adds 0.3, and each count unit adds 0.01.
      if(above) {
         Edge e2 = n.firstIn();
         while(e2!=null) {
            float val = order[e2.u().id()];
            if(backwardSign!=null) {
               switch(backwardSign[e2.id()]) {
               case -1:
                  val -= 0.3f;
                  break;
               case 1:
                  val += 0.3f;
               }
               val += 0.01f*backwardCount[e2.id()];
            }
            valueBuffer[count] = val;
            e2 = e2.nextIn();
            count++;
         }
      } else {
         Edge e2 = n.firstOut();
         while(e2!=null) {
            final int id = e2.w().id();
            float val;
            if(layerOf[id]<0) {
               //use the order of the node the split edge leads to
               val = order[(e2.nextIn()==null ? e2.prevIn().u() : e2.nextIn().u()).id()];
            } else {
               val = order[id];
            }
            if(forwardSign!=null) {
               switch(forwardSign[e2.id()]) {
               case -1:
                  val -= 0.3f;
                  break;
               case 1:
                  val += 0.3f;
               }
               val += 0.01f*forwardCount[e2.id()];
            }
            valueBuffer[count] = val;
            e2 = e2.nextOut();
            count++;
         }
      }
      // Example: slot 2 in a layer of 5 with a neighbour layer of 9 gives 8*2/4 = 4, keeping the
      // node's relative place.
      if(count==0) {
         //no neighbors: scale the current order
         float val = (layerSize2-1)*order[n.id()];
         return val/(layerSize-1);
      }
      Arrays.sort(valueBuffer, 0, count);
      return medianQuality(valueBuffer, count);
   }
   
   private float medianQuality(float[] values, int len) {
      int count = len;
      int mid = count >> 1;
      // Odd counts return the middle value and two values their mean; larger even counts
      // interpolate between the two middle values, weighted by the spread of the opposite half.
      // Example: [0,1,4,10] gives left 1 and right 6, so (1*6 + 4*1)/7 ≈ 1.43, closer to the tight
      // lower half.
      if(count %2 == 1) 
         return values[mid];
      if(count == 2) {
         return 0.5f*(values[0]+values[1]);
      }
      float left = values[mid-1]-values[0];
      float right = values[count-1]-values[mid];
      if(left == 0 && right == 0) {
         //take the avg
         return 0.5f*(values[mid-1]+values[mid]);
      }
      return 
         (values[mid-1]*right+values[mid]*left)/(left+right);
   }
   
   private float barycenter(Node2 n, int layerSize, boolean above, int layerSize2, int[] order) {
         float sc = 0;
         // Averages over every in or out edge, split ones included in count; without edges the own
         // slot is scaled into the neighbour layer's range as in medianPosition.
         int count = (above?n.inCount():n.outCount());
         if(count==0) {
            float val = (layerSize2-1)*order[n.id()];
            sc = val/(layerSize-1);
            return sc;
         } 
         Edge e2;
         if(above) {
            e2 = n.firstIn();
            while(e2!=null) {
               final int id = e2.u().id();
               // A split edge contributes its partner's order, which is in n's own layer, scaled
               // into the neighbour range, with the side adjustments inverted; plain edges add the
               // source's order plus the usual adjustments. Example: sources 1 and 4 with sides 1
               // and 0 and no counts give (1.3+4)/2 = 2.65.
               if(layerOf[id]<0) {
                  Edge ceo = e2.nextOut()==null ? e2.prevOut() : e2.nextOut();
                  sc += (float)((layerSize2-1)*order[ceo.w().id()])/(layerSize-1);
                  if(forwardSign!=null) {
                     switch(forwardSign[ceo.id()]) {
                     case -1:
                        sc += 0.3f;
                        break;
                     case 1:
                        sc -= 0.3f;
                     }
                     sc -= 0.01f*forwardCount[ceo.id()];
                  }
               } else {
                  sc += (float)order[id];
                  if(backwardSign!=null) {
                     switch(backwardSign[e2.id()]) {
                     case -1:
                        sc -= 0.3f;
                        break;
                     case 1:
                        sc += 0.3f;
                     }
                     sc += 0.01f*backwardCount[e2.id()];
                  }
               }
               e2 = e2.nextIn();
            }
            return sc/count;
         }
         e2 = n.firstOut();
         while(e2!=null) {
            final int id = e2.w().id();
            // Same rules for outgoing edges, with backwardSign inverted for split halves and
            // forwardSign applied to plain edges.
            if(layerOf[id]<0) {
               Edge cei = e2.nextIn()==null ? e2.prevIn() : e2.nextIn();
               sc += (float)((layerSize2-1)*order[cei.u().id()])/(layerSize-1);
               if(backwardSign!=null) {
                  switch(backwardSign[cei.id()]) {
                  case -1:
                     sc += 0.3f;
                     break;
                  case 1:
                     sc -= 0.3f;
                  }
                  sc -= 0.01f*backwardCount[cei.id()];
               }
            } else {
               sc += (float)order[id];
               if(forwardSign!=null) {
                  switch(forwardSign[e2.id()]) {
                  case -1:
                     sc -= 0.3f;
                     break;
                  case 1:
                     sc += 0.3f;
                  }
                  sc += 0.01f*forwardCount[e2.id()];
               }
            }
            e2 = e2.nextOut();
         }
         return sc/count;
   }

   private final void assignIndices(CandidateList cl, int[] order) {
      // Numbers the nodes 0, 1, 2 and so on in list order.
      ListCell ca = cl.firstCell();
      int tempIdx = 0;
      while(ca!=null) {
         final ListCell next = ca.next();
         final int idx = ((Node2)ca.value()).id();
         order[idx] = tempIdx;
         tempIdx++;
         ca = next;
      }
   }

   private final void copyInto(int[] a1, int[] a2)
   {
      // a2 must be at least as long as a1.
      System.arraycopy(a1, 0, a2, 0, a1.length);
   }
   
   private final void applyBest(int[] bestSeen)
   {
         // The layers must hold the same nodes as when bestSeen was copied, since applyOrder only
         // rearranges them.
         copyInto(bestSeen, orderOf);
         for(int i = 0; i<layers.length; i++) {
            applyOrder(layers[i], orderOf);
         }
   }
   
   private final void applyOrder(CandidateList cl, int[] order) {
      // Expects the layer's order values to be exactly 0..size-1: each node is put at its slot,
      // then the cells are refilled in slot order.
      ListCell ca2 = cl.firstCell();
      while(ca2!=null) {
         final Node2 n4 = (Node2)ca2.value();
         final int idx = n4.id();
         nodeByIndex[order[idx]] = n4;
         ca2 = ca2.next();
      }
      int tempIdx = 0;
      for(ListCell ca = cl.firstCell(); ca!=null; ca = ca.next()) {
         ca.setValue(nodeByIndex[tempIdx]);
         tempIdx++;
      }
   }
   
   private final void sortLayer(CandidateList cl, int[] order, Comparator c) {
      // Copies the nodes out, sorts that range with Sorter, then writes them back and renumbers
      // order to match.
      ListCell ca2 = cl.firstCell();
      int tempIdx = 0;
      while(ca2!=null) {
         final Node2 n4 = (Node2)ca2.value();
         nodeByIndex[tempIdx] = n4;
         ca2 = ca2.next();
         tempIdx++;
      }
      Sorter.sortRange(nodeByIndex, 0, cl.size(), c);
      tempIdx = 0;
      ca2 = cl.firstCell();
      while(ca2!=null) {
         final Node2 n4 = nodeByIndex[tempIdx];
         ca2.setValue(n4);
         final int idx = n4.id();
         order[idx] = tempIdx;
         ca2 = ca2.next();
         tempIdx++;
      }
   }
}
