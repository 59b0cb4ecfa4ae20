/*
 * Node adapter whose allocated width equals the total unit cost it receives, so a cost of 250
 * gives a width of 250.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeNodeAdapter;

public class IdentityAllocationModel extends ThreadTreeNodeAdapter {

   public IdentityAllocationModel(CallTreeContext context) {
      super(context);
   }

   @Override
   protected int getAllocatedWidth(int totalUnitCost) {
      return totalUnitCost;
   }

}
