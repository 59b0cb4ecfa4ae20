/*
 * Filter panel under the class table, built on BaseCpuView. It stores whatever ViewFilter is
 * passed to setFilter and returns it from getFilter.
 */
package com.zendeno.frontend.allocation4;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.BaseCpuView;

import java.util.List;

public class AllocationSummaryPanel extends BaseCpuView {

  /**
   * Stays null until setFilter is first called.
   */
  private ViewFilter filter;

  public AllocationSummaryPanel(FrontendContext context) {
    super(context);
  }

  @Override
  public ViewFilter getFilter() {
    return filter;
  }

  @Override
  protected void setFilter(ViewFilter filter) {
    this.filter = filter;
  }

  @Override
  protected boolean isAttributeSupported(List<String> cripple) {
    // No attribute is reported as supported, while filtering is always reported as enabled.
    return false;
  }

  @Override
  protected boolean isFilterEnabled() {
    return true;
  }
}
