/*
 * Settings panel for allocation counts. It gives the checked-panel base a localized title and
 * checkbox text. Every settings accessor routes to the session's logarithmic settings object, so
 * the grid, timeline and general view settings all read and write that single instance.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;

public class AllocationCountsSettingsPanel extends AbstractCheckedSettingsPanel
{
  @Override protected String getPanelTitle()
  {
    return FrontendMessages.getMessage("allocation.counts.title");
  }

  @Override protected String getCheckBoxText()
  {
    return FrontendMessages.getMessage("logarithmic.allocations.checkbox");
  }

  @Override public LogarithmicViewSettings getSettings4()
  {
    return getSession().getLogarithmicSettings();
  }

  public AllocationCountsSettingsPanel(FrontendContext frontend)
  {
    super(frontend);
    // initialize() runs only after super(frontend) returns, so anything it builds can already use
    // the frontend context.
    initialize();
  }

  @Override
  public TimelineGridSettings createScaleToFitPanel()
  {
    return getSettings4();
  }

  @Override
  public TimelineViewSettings getSettings3()
  {
    return getSettings4();
  }


  @Override public ViewSettings getSettings()
  {
    return getSettings4();
  }
}
