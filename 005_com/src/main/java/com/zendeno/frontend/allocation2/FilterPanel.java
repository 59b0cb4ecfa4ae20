/*
 * Connects the generic filter panel to a memory section. Filters chosen in the panel are handed to
 * the section as its record state, and console arguments are routed to the session's filter
 * settings under this panel's filter key.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.CpuFilterPanel;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

public class FilterPanel extends CpuFilterPanel<FrontendContext> {
  private MemorySection section;

  public FilterPanel(MemorySection memorySection) {
    super((FrontendContext) memorySection.getFrontendContext());
    section = memorySection;
    setFilterType(DEFAULT_FILTER_TYPE);
  }

  @Override
  protected void applyFilterSpec(ViewFilter viewFilter) {
    section.setRecordState(viewFilter);
  }

  @Override
  protected boolean applyConsoleProperties(List<String> attributes) {
    SessionConfig2 c = getContext().getSessionConf();
    // Without a session configuration no console arguments can be applied, so the method reports
    // false.
    if (c != null)
      return c.getFilterSettings().applyConsoleArguments(getFilterKey(), attributes);
    else
      return false;
  }
}
