/*
 * Splits a graph's edges into blocks by building on the depth-first search it extends, using each
 * node's discovery index and low value. Each edge reported to visitEdge is pushed on an edge
 * stack. When finishEdge finds that the low value of origin is not below the discovery index of
 * the opposite node, it pops edges down to and including that edge and labels them all with the
 * current block number. It marks the opposite node in marks, except for the first block per start
 * vertex that empties the stack. Call search first, because it sizes the arrays.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.NodeStack;

class BiconnectedComponents extends DepthFirstSearch
{ int[] low;  
  int[] discoveryIndex;
  NodeStack stack;

  EdgeMap output;
  TypedStore marks;
  
  boolean rootSeen;
  int blockCount;

  BiconnectedComponents(EdgeMap output, TypedStore marks)
  { this.marks = marks;
    this.output = output;
    rootSeen = false;
  }

  public void search(Graph g)
  {  low = new int[g.nodeCapacity()];
     discoveryIndex = new int[g.nodeCapacity()];
     // The stack holds edges, not nodes, so its capacity is the edge count.
     stack = new NodeStack(g.edgeCount());  
     super.search(g);
  }

  protected void visit(Node3 v, int discoveryIndex)
  { this.discoveryIndex[v.index()] = this.low[v.index()] = discoveryIndex;  }

  protected void visitEdge(Edge g, Node3 origin, boolean seen)
  {   stack.push(g);
      if (!seen)
      {  Node3 u = g.opposite(origin);
         low[u.index()] = Math.min(low[u.index()], 
                          discoveryIndex[origin.index()]); 
      }
  }
  
  
  protected void startVertex(Node3 v)
  { rootSeen = false;
  }
  
  protected void finishEdge(Edge g, Node3 origin)
  { 
    Node3 u = g.opposite(origin);
    // For example, with low[origin]=3 and discoveryIndex[u]=3, origin cannot reach above u, so the
    // edges stacked since g form one block.
    if (low[origin.index()] >= discoveryIndex[u.index()])
    {
      while(true)
      { 
        if (stack.peek() != g)
        {  output.setInt(stack.pop(), blockCount);
           continue;
        }
          
        output.setInt(stack.pop(), blockCount);
        blockCount++;
        
        // the first block closed with an empty stack does not mark the root
        if (stack.isEmpty() && !rootSeen)
        {  rootSeen = true;
           break;
        }
      
        marks.setBoolean(u, true);
        break;
      }
    }
    
    // Passes origin's low value up to u after the block check, so ancestors see how far this
    // subtree reaches.
    low[u.index()] = Math.min(low[u.index()], low[origin.index()]);
  }

}
