/*
 * Splits a graph's nodes into groups in which no two nodes are adjacent. extractCycle greedily
 * builds one such maximal group, using a queue ordered by remaining degree. findCycles calls it
 * repeatedly, hiding each group's nodes and their edges so the next call sees only the rest. Once
 * the graph is empty it restores everything and returns the groups in extraction order.
 */
package app.metrics;

import graph.base.Chain;
import graph.base.GraphObject;
import graph.base.Node2;
import graph.base.NodeCursor;
import graph.base.NodeMarks;
import graph.base.NodeStack;
import graph.util.EdgeCollector;
import graph.util.FlagArrayFactory;
import graph.util.queues.DegreeQueue;

public class CycleBasis
{
  private CycleBasis()
  {
  }
  
  public static NodeStack[] findCycles(GraphObject graph_)
  {
    NodeStack cycle_;
    EdgeCollector collector_;
    Chain cycles_;
    Node2 node_;
    NodeCursor cursor_;
    
    cycles_ = new Chain();
    
    collector_ = new EdgeCollector(graph_);
    
    // Termination relies on hiding each group to shrink the graph; e.g. a triangle yields three
    // one-node groups, since each pass keeps one node and drops its neighbours.
    while (!graph_.isEmpty())
    {
      cycle_ = extractCycle(graph_);
      
      cycles_.add(cycle_);
      
      cursor_ = cycle_.nodes();
      
      while (cursor_.ok())
      {
        node_ = cursor_.node();
        
        collector_.hideEdges(node_.edges());
        
        cursor_.next();
      }
      
      collector_.hideNodes(cycle_);
    }
    
    // Brings back every edge and node hidden above, so the caller's graph is left as it was before
    // the call.
    collector_.restoreAll();
    
    return (NodeStack[])(cycles_.toArray(new NodeStack[cycles_.size()]));
  }
  
  public static NodeStack extractCycle(GraphObject graph_)
  {
    NodeStack cycle_;
    Node2 node_;
    Node2 targetNode_;
    Node2 innerNode_;
    DegreeQueue nodes_;
    NodeCursor cursor_;
    NodeCursor innerCursor_;
    NodeMarks marks_;
    
    cycle_ = new NodeStack();
    nodes_ = new DegreeQueue(graph_);
    
    cursor_ = graph_.nodes();
    while(cursor_.ok())
    {
      node_ = cursor_.node();
      
      nodes_.insert(node_, node_.degree());
      
      cursor_.next();
    }
    
    // A node is marked once it is chosen or dropped, so the unmarked nodes are exactly those still
    // queued, which keeps setPriority and remove on queued nodes only.
    marks_ = FlagArrayFactory.boolNodeMap(new boolean[graph_.nodeCapacity()]);
    
    while (!nodes_.isEmpty())
    {
      // Lowest remaining degree goes first: on path a-b-c an end such as a (degree 1) beats b (2);
      // b is then dropped, c falls to 0 and is taken next, giving {a, c}.
      node_ = nodes_.removeMin();
      cycle_.add(node_);
      
      marks_.setBool(node_, true);
      
      // Unmarked nodes two steps away lose one from their priority
      cursor_ = node_.neighbors();
      
      while (cursor_.ok())
      {
        targetNode_ = cursor_.node();
        
        if (marks_.getBool(targetNode_) == false)
        {
          innerCursor_ = targetNode_.neighbors();
          
          while(innerCursor_.ok())
          {
            innerNode_ = innerCursor_.node();
            
            if (marks_.getBool(innerNode_) == false)
            {
              nodes_.setPriority(
                innerNode_,
                nodes_.getPriority(innerNode_) - 1
                );
            }
            
            innerCursor_.next();
          }
        }
        
        cursor_.next();
      }
      
      // Unmarked neighbours leave the queue
      cursor_ = node_.neighbors();
      
      while (cursor_.ok())
      {
        targetNode_ = cursor_.node();
        
        if (marks_.getBool(targetNode_) == false)
        {
          nodes_.remove(targetNode_);
          marks_.setBool(targetNode_, true);
        }
        
        cursor_.next();
      }
    }
    
    return cycle_;
  }
}
