/*
 * Trigger Settings panel that adds a Triggers page and an Output page after the pages the base
 * class contributes, and stores its settings under its own key.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.settings.ProbeSettingsPanelBase;
import com.zendeno.frontend.window.BaseWindow;
import com.sylanex.widgets.OwnedDialog;

public class TriggerSettingsPanel extends ProbeSettingsPanelBase {
  private static final String SETTINGS_KEY = "zendeno.sessions.triggers.settings";

  public TriggerSettingsPanel(OwnedDialog owner, BaseWindow window) {
    super(owner, window);
    // Runs after super so the fields the base constructor sets up are in place before the pages
    // are built.
    buildUi();
  }

  @Override
  protected String getSettingsKey() {
    return SETTINGS_KEY;
  }

  @Override
  protected String getTitle() {
    return "Trigger Settings";
  }

  @Override
  protected void addPages() {
    super.addPages();
    addPage("Triggers", new TriggerSettingsPage(this));
    addPage("Output", new OutputPage(this));
  }
}
