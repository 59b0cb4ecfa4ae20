/*
 * Thread tree model whose scope is fixed to TreeScope.SIZE for whichever view it is built on.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.ui.controls.metrics.TreeScope;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class AllocationSizeSpec2 extends ThreadTreeModel {
  public AllocationSizeSpec2(ThreadTreeView action) {
    super(action);
  }

  @Override
  public TreeScope getScope() {
    return TreeScope.SIZE;
  }
}
