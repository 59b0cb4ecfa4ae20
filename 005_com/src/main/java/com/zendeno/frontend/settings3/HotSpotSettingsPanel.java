/*
 * Concrete hot spot settings dialog: it calls initialize in its constructor and sets a localized
 * title after the superclass layout.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class HotSpotSettingsPanel extends BaseHotSpotSettingsPanel {

  public HotSpotSettingsPanel(FrontendContext frontend) {
    super(frontend);
    initialize();
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("hot.spot.view.settings.title"));
  }
}
