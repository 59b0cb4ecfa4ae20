/*
 * Abstract base for hot spot view settings panels: it points the hot spot settings at the
 * session's time view settings, keeps the axis options, hides bookmarks and sets the localized
 * title once the base layout is done.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.TimeViewSettings;

abstract public class HotSpotSettingsPanel2 extends BaseSettingsPanel
{
  public HotSpotSettingsPanel2(FrontendContext frontend)
  {
    super(frontend);
  }

  @Override protected TimeViewSettings getHotSpotSettings()
  {
    return getSession().getTimeViewSettings();
  }

  @Override protected boolean hasNoAxisOptions()
  {
    return false;
  }

  @Override protected void layoutComponents()
  {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("hot.spot.view.settings.title"));
  }

  @Override protected boolean showsBookmarks()
  {
    return false;
  }
}
