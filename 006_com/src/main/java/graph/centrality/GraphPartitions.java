/*
 * Static helpers that partition a graph in three ways. Undirected components come from an
 * iterative stack flood that follows both in-edges and out-edges. Edge blocks and marked nodes
 * come from BiconnectedComponents. Strongly connected components come from tarjanScc, which uses
 * explicit stacks and a per-node edge iterator in place of recursion. Each label-then-group pair
 * numbers classes from 0 to count minus one, and those numbers become the indices of the grouped
 * arrays. tarjanScc sizes its arrays by nodeCount and indexes them by node index, so node indices
 * must stay below nodeCount.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.NodeStack;

public class GraphPartitions
{
   public static boolean debug;
   
   /**
    * Index i of the result holds the nodes labelled i, in the order the graph's node cursor
    * returns them.
    */
   public static ElementList[] findComponents(Graph g)
   { TypedStore label = DataFactory.intNodeMap(new int[g.nodeCount()]);
     int x = labelComponents(g, label);
     return groupByLabel(g, label, x);
   }
   
   /**
    * Resets every label to -1 as the unvisited marker, then floods from each node that is still
    * unlabelled. For example, with edge a->b and an isolated node c, a and b get 0, c gets 1, and
    * the method returns 2.
    */
   public static int labelComponents(Graph g, TypedStore label)
   {
      NodeCursor x;
      for (x = g.nodes(); x.ok(); x.next())
         label.setInt(x.node(), -1);
      
      int classCount = 0;
      // Nodes are labelled before they are pushed, so no node is pushed twice and nodeCount is
      // enough capacity.
      NodeStack stack = new NodeStack(g.nodeCount());
      
      for (x = g.nodes(); x.ok(); x.next())
      {  Node3 o = x.node();
         if (label.getInt(o) == -1)
            labelFrom(o, stack, label, classCount++);
      }
      
      return classCount;
   }
   
   /**
    * Adds new edges to g itself: one from the first node of component i to the last node of
    * component i+1, so k components give k-1 edges. With no components the bound is -1 and nothing
    * is added.
    */
   public static EdgeList componentChain(Graph g)
   { EdgeList chain = new EdgeList();
     ElementList[] comp = findComponents(g);
     for (int i=0, n=comp.length-1; i<n; i++)
        chain.add(g.createEdge(comp[i].first(), comp[i + 1].last()));
     return chain;
   }
   
   /**
    * Every label must lie in 0..classCount-1, otherwise the array index is out of bounds.
    */
   public static ElementList[] groupByLabel(Graph g, TypedStore label, int classCount)
   { ElementList[] comp = new ElementList[classCount];
     
     for (int i=0; i<classCount; i++)
        comp[i] = new ElementList();
     
     NodeCursor x;
     for (x = g.nodes(); x.ok(); x.next())
        comp[label.getInt(x.node())].append(x.node());
     
     return comp;
   }
   
   /**
    * An empty graph counts as connected. With fewer than n-1 edges, n nodes cannot be connected,
    * so for example 4 nodes and 2 edges return false without any labelling.
    */
   public static boolean isConnected(Graph g)
   { if (g.isEmpty())
        return true; 
     
     int vc = g.nodeCount();
     if (g.edgeCount() < vc - 1)
        return false;
     
     TypedStore label = DataFactory.intNodeMap(new int[g.nodeCount()]);
     int x = labelComponents(g, label);
     return x <= 1; 
   }
   
   /**
    * Iterative depth-first flood that ignores edge direction by checking both edge lists of each
    * popped node.
    */
   private static void labelFrom(Node3 v, NodeStack stack, TypedStore label, int classCount)
   { stack.push(v);
     label.setInt(v, classCount);
     
     while (!stack.isEmpty())
     { Node3 u, a = (Node3) stack.pop();
       Edge g;
       
       for (g = a.firstOutEdge(); g != null; g = g.nextOutEdge())
       { u = g.target();
         if (label.getInt(u) == -1)
         { label.setInt(u, classCount);
           stack.push(u);
         }
       }
       
       for (g = a.firstInEdge(); g != null; g = g.nextInEdge())
       { u = g.source();
         if (label.getInt(u)  == -1)
         { label.setInt(u, classCount);
           stack.push(u);
         }  
       }
       
     }
   }
   
   public static EdgeList[] partitionEdges(Graph g)
   { EdgeMap color = DataFactory.intEdgeMap(new int[g.edgeCount()]);
     int colorCount = countEdgeComponents(g, color);
     return groupEdgesByLabel(g, color, colorCount);
   }
   
   /**
    * Allocates the per-node mark map that BiconnectedComponents fills, then discards it.
    */
   public static int countEdgeComponents(Graph g, EdgeMap color)
   { TypedStore av = DataFactory.boolNodeMap(new boolean[g.nodeCount()]);
     return countBlocks(g, color, av);
   }
   
   /**
    * Fills color with each edge's block number and av with the nodes that BiconnectedComponents
    * marks, and returns the block count.
    */
   public static int countBlocks(Graph g, EdgeMap color, TypedStore av)
   { 
     BiconnectedComponents bcc = new BiconnectedComponents(color, av);
     
     bcc.search(g);
     return bcc.blockCount;
   }
   
   public static EdgeList[] groupEdgesByLabel(Graph g, EdgeMap color, int colorCount)
   { EdgeList[] part = new EdgeList[colorCount];
    
     for (int i=0; i<colorCount; i++)
        part[i] = new EdgeList();
     
     EdgeCursor x;
     for (x = g.edges(); x.ok(); x.next())
        part[color.getInt(x.edge())].add(x.edge());
     
     return part;
   }
   
   /**
    * Finds the blocks and the marked nodes, picks at most one node per qualifying block, and then
    * joins the picked nodes into a chain with new edges added to g.
    */
   public static EdgeList findBridgeEdges(Graph g)
   { 
     EdgeList out = new EdgeList();
     TypedStore av = DataFactory.boolNodeMap(new boolean[g.nodeCount()]);
     EdgeMap color = DataFactory.intEdgeMap(new int[g.edgeCount()]);
     
     EdgeList[] part = groupEdgesByLabel(g, color, countBlocks(g, color, av));
     
     // With zero or one block nothing is picked and the list stays empty.
     if (part.length > 1)
     { 
        ElementList cv = new ElementList();
        
        for (int i=0; i<part.length; i++)
        {  EdgeList block = part[i];
           Node3 cutVertex = null;
        
           // For a single-edge block the endpoint with degree 1 is chosen, checking source first.
           // If neither endpoint has degree 1, no node is picked.
           if (block.size() == 1)
           { Edge x = block.first();
              if (x.source().degree() == 1)
                 cutVertex = x.source();
              else if (x.target().degree() == 1)
                 cutVertex = x.target();
           } 
           else 
           { EdgeCursor x = block.cursor();
             // a block qualifies only if it touches exactly one marked vertex
             while(x.ok())
             {  Edge h = x.edge();
                // The scan stops as soon as a second, different marked node appears.
                boolean c = av.getBoolean(h.source());
                if (c)
                {  if (cutVertex == null)
                      cutVertex = h.source();
                   else if (cutVertex != h.source())
                   {  cutVertex = null; 
                      break;
                   }
                }
                c = av.getBoolean(h.target());
                if (c)
                {  if (cutVertex == null)
                      cutVertex = h.target();
                   else if (cutVertex != h.target())
                   {  cutVertex = null; 
                      break;
                   }
                } 
                x.next(); 
             }
             
             // The marked node is only a test. The node actually picked is an endpoint of the
             // block's first edge: its source, unless the source is the marked node, in which case
             // its target. For example, first edge (p,q) with q marked gives p.
             if (cutVertex != null)
             {
               Edge first = block.first();
               if (first.source() != cutVertex)
                  cutVertex = first.source();
               else cutVertex = first.target();
             }
           }
           
           if (cutVertex != null)
              cv.add(cutVertex);
        }
        
        // Links the picked nodes in the order pop returns them, each to the next one, so k nodes
        // give k-1 new edges.
        Node3 a = cv.pop();
        while(!cv.isEmpty())
        {  Node3 b = cv.pop();
           out.append(g.createEdge(a, b));
           a = b;
        }
     }
     
     return out;
   }
   
   public static boolean isSingleBlock(Graph g)
   { EdgeMap color = DataFactory.intEdgeMap(new int[g.edgeCount()]);
     int colorCount = countEdgeComponents(g, color);
     return colorCount <= 1;
   }
   
   /**
    * Clears visited, then recursively marks nodes reachable along successors only, or along all
    * neighbours. Recursion depth grows with path length.
    */
   public static void markReachable(Graph g, Node3 v, boolean outboundOnly, boolean[] visited)
   { for (int i=0; i<visited.length; i++)
        visited[i] = false;
     
     dfsMark(v, outboundOnly, visited);
   }
   
   /**
    * hiddenEdges is indexed by edge index, and edges set true there are not followed.
    */
   public static void markReachableAll(Graph g, Node3 v, boolean outboundOnly, boolean[] hiddenEdges, boolean[] visited)
   { for (int i=0; i<visited.length; i++)
        visited[i] = false;
     
     dfsMarkWithEdges(v, outboundOnly, hiddenEdges, visited);
   }
   
   /**
    * Mode 1 follows out-edges only, -1 follows in-edges only, and 0 follows both.
    */
   public static ElementList expandForward(Graph g, ElementList seed, int steps)
   { return expandSet(g, seed, steps, 1); }
   
   public static ElementList expandBackward(Graph g, ElementList seed, int steps)
   { return expandSet(g, seed, steps, -1); }
   
   public static ElementList expandBoth(Graph g, ElementList seed, int steps)
   { return expandSet(g, seed, steps, 0); }
   
   /**
    * Level-by-level breadth-first expansion. It returns the nodes at distance 1 through steps from
    * the seed, and never the seed nodes themselves.
    */
   private static ElementList expandSet(Graph g, ElementList seed, int steps, int mode)
   {
     ElementList out = new ElementList();
     TypedStore visited = DataFactory.boolNodeMap(new boolean[g.nodeCount()]);
     
     if (g.isEmpty() || seed.isEmpty())
        return out;
     
     ElementList frontier = new ElementList();
     NodeCursor ptr = seed.cursor();
     
     while (ptr.ok())
     { Node3 o = ptr.node();
       visited.setBoolean(o, true);
       frontier.append(o);
       ptr.next();
     }  
   
     // the seed level itself is not part of the result
     boolean seedLevel = true;
     // The loop runs at most steps+1 times. For steps=2 the passes handle the seed level, which is
     // skipped, then level 1 and level 2, which are added. A third frontier is built but not used.
     // steps=0 adds nothing.
     while(!frontier.isEmpty() && steps-- >= 0)
     { ElementList currentStep = frontier;
       frontier = new ElementList();
       
       ptr = currentStep.cursor();
       while (ptr.ok())
       { Node3 u = ptr.node();
         Node3 v;
         
         // A node is marked visited when it enters the frontier, so it lands in at most one level.
         if (mode >= 0)
         { Edge x;
           for (x = u.firstOutEdge(); x != null; x = x.nextOutEdge())
           { v = x.target();
             if (!visited.getBoolean(v))
             { visited.setBoolean(v, true);
                frontier.append(v);
             }
           }
         }
         
         if (mode <= 0)
         { Edge x;
           for (x = u.firstInEdge(); x != null; x = x.nextInEdge())
           { v = x.source();
             if (!visited.getBoolean(v))
             { visited.setBoolean(v, true);
               frontier.append(v);
             }
           }
         }
       
         ptr.next();
       }
       
       if (seedLevel)
          seedLevel = false;
       else
          out.appendAll(currentStep);
     }
  
     return out;
   }
   
   
   private static void dfsMarkWithEdges(Node3 v, boolean outboundOnly, boolean[] hiddenEdges, boolean[] visited)
   {  visited[v.index()] = true;
   
      EdgeCursor x = outboundOnly? v.outEdges() : v.edges();
      
      while (x.ok())
      { Edge g = x.edge();
        if (!hiddenEdges[g.index()])
        {  Node3 u = g.opposite(v);
           if (!visited[u.index()])
              dfsMarkWithEdges(u, outboundOnly, hiddenEdges, visited);
        }
        x.next();
      }
   }
   
   private static void dfsMark(Node3 v, boolean outboundOnly, boolean[] visited)
   { visited[v.index()] = true;
   
     NodeCursor x = outboundOnly? v.successors() : v.neighbors();
     while (x.ok())
     { Node3 u = x.node();
       if (!visited[u.index()])
          dfsMark(u, outboundOnly, visited);
       x.next();
     }
   }

   private static void dfsDepthBackward(Node3 v, boolean[] visited, int steps)
   { if (steps <= 0)
        return;
     visited[v.index()] = true;
   
     Edge g = v.firstInEdge();
     while (g != null)
     { Node3 u = g.source();
       if (!visited[u.index()])
         dfsDepthBackward(u, visited, steps - 1);
       g = g.nextInEdge();
     }
   }
   
   private static void dfsDepthForward(Node3 v, boolean[] visited, int steps)
   { if (steps <= 0)
       return;
     visited[v.index()] = true;
   
     Edge g = v.firstOutEdge();
     while (g != null)
     { Node3 u = g.target();
       if (!visited[u.index()])
          dfsDepthForward(u, visited, steps - 1);
       g = g.nextOutEdge();
     }
   }
   
   private static void dfsDepthBoth(Node3 v, boolean[] visited, int steps)
   { if (steps <= 0)
        return;
     visited[v.index()] = true;
   
     Edge g = v.firstOutEdge();
     while (g != null)
     { Node3 u = g.target();
       if (!visited[u.index()])
          dfsDepthBoth(u, visited, steps - 1);
       g = g.nextOutEdge();
     }
     
     g = v.firstInEdge();
     while (g != null)
     { Node3 u = g.source();
       if (!visited[u.index()])
          dfsDepthBoth(u, visited, steps - 1);
       g = g.nextInEdge();
     }
   }
   
   /**
    * Index i of the result holds the nodes of strong component i, in node cursor order.
    */
   public static ElementList[] findStrongComponents(Graph g)
   { TypedStore label = DataFactory.intNodeMap(new int[g.nodeCount()]);
     int x = labelStrongComponents(g, label);
     return groupByLabel(g, label, x);
   }
   
   public static int labelStrongComponents(Graph g, TypedStore component)
   { NodeCursor x;
     for (x = g.nodes(); x.ok(); x.next())
        component.setInt(x.node(), -1);
     
     return tarjanScc(g, component);
   }
   
   /**
    * Zero or one component counts as strongly connected, so an empty graph returns true.
    */
   public static boolean isStronglyConnected(Graph g)
   { TypedStore component = DataFactory.intNodeMap(new int[g.nodeCount()]);
     int x = labelStrongComponents(g, component);
      return x <= 1; 
   }
   
   /**
    * Iterative path-based search. st is the depth-first stack, pt holds candidate component roots,
    * and ct holds nodes not yet assigned to a component. iter keeps each node's place in its
    * out-edge list so the search can resume after a child finishes. It returns the number of
    * components, numbered in the order they close.
    */
   private static int tarjanScc(Graph g, TypedStore component)
   {
      boolean[] onStack = new boolean[g.nodeCount()];
      boolean[] unassigned = new boolean[g.nodeCount()];
      
      int[] index = new int[g.nodeCount()];
      Edge[] iter = new Edge[g.nodeCount()]; 
      
      NodeStack st = new NodeStack(g.nodeCount());
      NodeStack pt = new NodeStack(g.nodeCount());
      NodeStack ct = new NodeStack(g.nodeCount());
      
      // Discovery numbers start at 1 so that index 0 means unvisited. j is the next component
      // number.
      int i=1, j=0;
      
      NodeCursor x;
      for (x = g.nodes(); x.ok(); x.next())
      {  Node3 v = x.node();
         int h = v.index();
         if (index[h] == 0)
         {  index[h] = i++;
            st.push(v);
            onStack[h] = true;
            pt.push(v);
            ct.push(v);
            unassigned[h] = true;
            
            while(!st.isEmpty())
            { Node3 w = (Node3) st.peek();
              int wc = w.index();
              Edge g1;
              
              // advance w's own edge iterator by one edge
              if (iter[wc] == null)
                 iter[wc] = g1 = w.firstOutEdge();
              else iter[wc] = g1 = iter[wc].nextOutEdge();
              
              if (g1 != null)
              {  Node3 u = g1.target();
                 int gc = u.index();
                 if (index[gc] == 0)
                 {  index[gc] = i++;
                    st.push(u);
                    onStack[gc] = true;
                    ct.push(u);
                    unassigned[gc] = true;
                    pt.push(u);
                 }
                 else if ((onStack[gc] && index[gc] <= index[wc])
                       || (!onStack[gc] && index[gc] < index[wc] && unassigned[gc]))
                 {  // collapse the root stack down to u
                    while (index[gc] < index[((Node3) pt.peek()).index()])
                       pt.pop();
                 }
                 continue;
              }
              
              // all edges of w are done
              Node3 u = (Node3) st.pop();
              int gc = u.index();
              onStack[gc] = false;
              
              // u is still a root candidate, so every unassigned node discovered at or after u
              // forms its component. For example, with cycle a->b->a, a is 1 and b is 2; the edge
              // b->a pops b from pt, and when a finishes, ct yields b and a, both labelled 0.
              if (u == pt.peek())
              {  pt.pop();
                 while (!ct.isEmpty() && index[gc] <= index[((Node3) ct.peek()).index()])
                 {  Node3 c = (Node3) ct.pop();
                    unassigned[c.index()] = false;
                    component.setInt(c, j);
                 }
                 
                 j++;
              }
            }
         }
      }
      
      return j;
   }

}
