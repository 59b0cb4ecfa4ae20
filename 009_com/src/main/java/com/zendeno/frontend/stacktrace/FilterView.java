/*
 * Popup menu that supports a class filter. It keeps the filter the base class passes to setFilter
 * and uses it to accept or reject class names, accepting every class while no filter is set.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.EventPopupMenu;

public class FilterView extends EventPopupMenu {
  private ViewFilter classFilter;

  public FilterView(FrontendFrame aMainFrame) {
    super(aMainFrame);
  }

  public ViewFilter getClassFilter() {
    return classFilter;
  }

  @Override
  protected void setFilter(ViewFilter aViewFilter) {
    classFilter = aViewFilter;
  }

  @Override
  public boolean acceptsClass(String className) {
    if (classFilter != null) {
      return classFilter.accepts(className);
    }

    return true;
  }

  @Override
  protected boolean supportsClassFilter() {
    return true;
  }

  @Override
  protected String getFilterLabel(FilterKind aType) {
    // The CLASSES kind uses the inherited classesLabel; every other kind falls back to the base
    // label.
    if (aType == FilterKind.CLASSES)
      return classesLabel;
    return super.getFilterLabel(aType);
  }
}
