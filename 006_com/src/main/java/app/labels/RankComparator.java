package app.labels;

import graph.centrality.GraphChecker;
import graph.centrality.TopologicalOrder;
import graph.transform.NumberUtil;
import app.linked.Graph;
import app.linked.Node3;

import java.util.Comparator;

/**
 * Compares two graph nodes according to their position in the topological order
 * of a given graph.
 */
class RankComparator implements Comparator
{
   /**
    * Topological rank of each node, by node index.
    */
   int[] ranks;

   /**
    * Constructs a comparator for the given layout graph.
    */
   RankComparator(Graph graph)
   {
      // A topological order exists only without cycles.
      if (GraphChecker.hasCycle(graph))
      {
         throw new RuntimeException("Found cycle in constraint graph!");
      }

      // Ranks are indexed by node index, so compared nodes must belong to this graph.
      ranks = new int[graph.nodeCount()];

      // Computes the topological order for the graph passed to the parameter
      TopologicalOrder.computeOrder(graph, ranks);
   }

   /**
    * Compares the two nodes using their topological ranks.
    */
   public int compare(Object arg0, Object arg1)
   {
      Node3 source = (Node3) arg0;
      Node3 target = (Node3) arg1;
      // Ascending rank, so earlier nodes in the order sort first.
      return NumberUtil.compare(ranks[source.getIndex()], ranks[target.getIndex()]);
   }
}
