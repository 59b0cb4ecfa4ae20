/*
 * Request tracking binding for hot spot views that builds a size-scoped model from the same view.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.calltree.tracking.RequestTrackingBinding;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class AllocationViewTab extends RequestTrackingBinding {

  public AllocationViewTab(HotSpotTreeView action) {
    super(action);
  }

  /**
   * Narrows the inherited view to HotSpotTreeView; getView and createSizeSpec both go through this
   * method.
   */
  protected HotSpotTreeView getAction() {
    return (HotSpotTreeView) super.getView();
  }

  protected AllocationSizeSpec2 createSizeSpec() {
    return new AllocationSizeSpec2(getAction());
  }

  @Override
  protected int getDefaultColumn() {
    // Column 4 is the default when the view shows sizes, and column 1 otherwise.
    return getAction().isShowingSize() ? 4 : 1;
  }

  @Override
  protected ThreadTreeView getView() {
    return getAction();
  }

  @Override
  protected ThreadTreeModel createModel() {
    return createSizeSpec();
  }
}
