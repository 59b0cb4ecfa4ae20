/*
 * List entry wrapping a hidden MethodNode, identified by the id of the node's time range.
 */
package com.zendeno.frontend.tree.invocation.hidden;

import com.zendeno.core.data.TimeRange;
import com.zendeno.frontend.tree.invocation.MethodNode;

public class HiddenElementItem {
   private MethodNode node;

   public HiddenElementItem(MethodNode node) {
      this.node = node;
   }

   public boolean matches(TimeRange.RangeBound start) {
      // True when the given range bound carries the same id as this node's range.
      return this.node.getTimeRange().getId().equals(start.getId());
   }

   public MethodNode getNode() {
      return this.node;
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         HiddenElementItem that = (HiddenElementItem)o;
         // Two items wrapping distinct node objects are equal when their ranges share an id.
         return this.node.getTimeRange().getId().equals(that.node.getTimeRange().getId());
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.node.hashCode();
   }
}
