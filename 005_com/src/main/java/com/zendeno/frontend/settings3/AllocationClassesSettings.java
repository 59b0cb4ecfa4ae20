/*
 * Settings dialog for the allocated-classes view, built on the size settings panel, with its title
 * read from a message key.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class AllocationClassesSettings extends AbstractSizeSettingsPanel {
  public AllocationClassesSettings(FrontendContext f) {
    super(f);
  }

  @Override
  public PrimaryMeasureViewSettings getPrimaryMeasureSettings() {
    return getSession().getAllocationClassesSettings();
  }

  @Override
  protected String getTitleText() {
    return FrontendMessages.getMessage("allocation.classes.view.settings.title");
  }

  /**
   * Returns the same object as getPrimaryMeasureSettings, so the generic hook and the
   * primary-measure hook share one model: the session's allocation classes settings.
   */
  @Override
  public ViewSettings getSettings() {
    return getPrimaryMeasureSettings();
  }
}
