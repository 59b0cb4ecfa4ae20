/*
 * Saved state of an allocation call tree panel that adds node removal data to the base thread tree
 * memento. The removal plan and root path live in one RemovalState; the RemovalAware getters read
 * from it and the setters pass this memento along with the new value. copy duplicates that state
 * so a copied memento can be changed on its own.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.common.calltree.RemovalAware;
import com.zendeno.frontend.views.common.calltree.RemovalState;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.util.List;

public class AllocationMonitorMemento extends ThreadTreeMemento implements RemovalAware {

   private RemovalState removalState = new RemovalState();

   public AllocationMonitorMemento(AllocationCallTreePanel snapshot) {
      super(snapshot);
   }

   protected AllocationCallTreePanel snapshot() {
      return (AllocationCallTreePanel) super.getOwner();
   }

   @Override
   public List<ObjectLocation> getPaths() {
      return removalState.getRootPath();
   }

   @Override
   public RemovalPlan getRoot() {
      return removalState.getPlan();
   }

   @Override
   public void setRoot(RemovalPlan root) {
      removalState.applyPlan(root, this);
   }

   @Override
   public void toPathEntries(List<ObjectLocation> paths) {
      removalState.setRootPath(paths, this);
   }

   /**
    * The base handling runs first, then the removal state is bound to this memento again.
    */
   @Override
   public void onAggregationLevelChanged() {
      super.onAggregationLevelChanged();
      removalState.bind(this);
   }

   @Override
   public String toString() {
      return "AllocationMonitorMemento{" + describeFields() + "}";
   }

   @Override
   protected String describeFields() {
      return super.describeFields() + ", rootPath=" + removalState.getRootPath();
   }

   @Override
   public ThreadTreeMemento copy() {
      AllocationMonitorMemento result = (AllocationMonitorMemento) super.copy();
      // Replaces the removal state on the copy with a copy of this one, so later changes to either
      // memento do not reach the other.
      result.removalState = removalState.copy();
      return result;
   }

   /**
    * snapshot() reads super.getOwner(), not this override, so the two methods do not call each
    * other in a loop.
    */
   @Override
   protected CallTreeContext getOwner() {
      return snapshot();
   }

}
