/*
 * Accepts an object only if the included store contains it and the owner's node filter does not
 * accept it as a node.
 */
package app.labels;

import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

class NodeFilter extends ValueMapper
{
   private final TypedStore included;

   private final LayoutBase owner;

   NodeFilter(LayoutBase owner, TypedStore included)
   {
      this.owner = owner;
      this.included = included;
   }

   public boolean contains(Object obj)
   {
      return (included.contains(obj) && !LayoutBase.nodeFilterOf(owner).contains((Node3) obj));
   }

}
