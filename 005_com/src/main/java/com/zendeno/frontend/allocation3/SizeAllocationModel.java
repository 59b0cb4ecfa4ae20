/*
 * Thread tree model that always reports SIZE as its statistics unit; AllocationTreeController
 * creates a new one for each tree model request.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class SizeAllocationModel extends ThreadTreeModel {

   public SizeAllocationModel(CallTreeContext context) {
      super(context);
   }

   @Override
   public StatisticsUnit getMode() {
      return StatisticsUnit.SIZE;
   }

}
