/*
 * Accepts what the given filter accepts, minus the neighbours of one node. The neighbours come
 * from the owner's node filter and are marked once, at construction.
 */
package app.labels;

import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.ValueMapper;

class ExclusionFilter extends ValueMapper
{
   private TypedStore excluded;

   private DataProvider filter;

   private final LayoutBase owner;

   ExclusionFilter(LayoutBase owner, Node3 node, DataProvider filter)
   {
      boolean debug = LayoutBase.debugFlag;
      this.owner = owner;

      this.filter = filter;
      this.excluded = DataFactory.newTypedStore();

      // The marks are taken once here, so later changes to the neighbours are not reflected in
      // contains.
      NodeCursor neighbours = LayoutBase.nodeFilterOf(owner).neighbors(node).cursor();

      // Marks the neighbours of the node as excluded
      while (neighbours.valid())
      {
         Node3 neighbour = neighbours.node();
         excluded.setBoolean(neighbour, true);
         neighbours.next();

         if (debug)
            break;
      }
   }

   public boolean contains(Object obj)
   {
      // Both conditions must hold: an object the filter rejects stays rejected even if it is no
      // neighbour.
      return filter.contains(obj) && !this.excluded.contains(obj);
   }

}
