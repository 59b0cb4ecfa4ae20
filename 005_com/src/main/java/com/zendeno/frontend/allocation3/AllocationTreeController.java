/*
 * Binds call tree actions for an allocation tree view, supplying a size-based tree model and
 * filter flags chosen by whether the view supports a class filter.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class AllocationTreeController extends CallTreeActionBinder {

   public AllocationTreeController(AbstractAllocationTreeView context) {
      super(context);
   }

   protected AbstractAllocationTreeView isSummaryNode() {
      return (AbstractAllocationTreeView) super.getContext();
   }

   /**
    * A new SizeAllocationModel is created on every call; createTreeModel goes through this method.
    */
   protected SizeAllocationModel isAsyncSampling() {
      return new SizeAllocationModel(isSummaryNode());
   }

   @Override
   protected int getFilterFlags() {
      AbstractAllocationTreeView context = isSummaryNode();
      // Returns 4 when class filtering is supported, otherwise 1.
      return context.supportsClassFilter() ? 4 : 1;
   }

   @Override
   protected CallTreeContext getContext() {
      return isSummaryNode();
   }

   @Override
   protected ThreadTreeModel createTreeModel() {
      return isAsyncSampling();
   }

}
