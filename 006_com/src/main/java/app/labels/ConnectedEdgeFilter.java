/*
 * Accepts an edge only when neither endpoint is accepted by the node filter and the edge is not
 * accepted by the edge filter. A null filter rejects nothing.
 */
package app.labels;

import app.linked.DataProvider;
import app.linked.Edge;
import graph.transform.ValueMapper;

class ConnectedEdgeFilter extends ValueMapper
{
   private final DataProvider nodeFilter, edgeFilter;

   private final LayoutBase owner;

   ConnectedEdgeFilter(LayoutBase owner, DataProvider nodeFilter, DataProvider edgeFilter)
   {
      this.owner = owner;
      this.nodeFilter = nodeFilter;
      this.edgeFilter = edgeFilter;
   }

   public boolean contains(Object obj)
   {
      // Any object that is not an Edge fails this cast with a ClassCastException.
      Edge edge = (Edge) obj;

      // Rejects edges that are adjacent to the filtered nodes.
      if ((nodeFilter != null && (nodeFilter.contains(edge.source()) || nodeFilter.contains(edge.target())))
               || (edgeFilter != null && edgeFilter.contains(edge)))
      {
         return false;
      }

      return true;
   }
}
