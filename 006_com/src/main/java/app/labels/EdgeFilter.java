/*
 * Rejects an edge touching any node the node filter accepts, or accepted itself by the edge
 * filter; a null filter is skipped.
 */
package app.labels;

import app.linked.DataProvider;
import app.linked.Edge;
import graph.transform.ValueMapper;

class EdgeFilter extends ValueMapper
{
   private final DataProvider nodeFilter, edgeFilter;

   private final LayoutBase owner;

   EdgeFilter(LayoutBase owner, DataProvider nodeFilter, DataProvider edgeFilter)
   {
      this.owner = owner;
      this.nodeFilter = nodeFilter;
      this.edgeFilter = edgeFilter;
   }

   /**
    * Example: with a node filter holding only node A, edge A to B gives false and edge B to C
    * gives true.
    */
   public boolean contains(Object obj)
   {
      Edge edge = (Edge) obj;

      // Rejects edges that are adjacent to the filtered nodes or are filtered themselves.
      if ((nodeFilter != null && (nodeFilter.contains(edge.source()) || nodeFilter.contains(edge.target())))
               || (edgeFilter != null && edgeFilter.contains(edge)))
      {
         return false;
      }

      return true;
   }

}
