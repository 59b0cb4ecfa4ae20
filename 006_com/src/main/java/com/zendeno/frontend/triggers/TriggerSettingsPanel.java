/*
 * Trigger settings dialog with two tabs: the session's trigger list and the output settings. Both
 * tabs receive this dialog as their settings page, which they use to reach the session's trigger
 * settings.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.settings.ProfilingSettingsDialog;
import com.zendeno.frontend.window.BaseFrame;

public class TriggerSettingsPanel extends ProfilingSettingsDialog {

  private static final String SETTINGS_KEY="zendeno.sessions.triggers.settings";

  public TriggerSettingsPanel(AppDialog owner, BaseFrame frame) {
    super(owner,frame);
    // Called after the superclass constructor finishes, so the dialog is built only once the owner
    // and frame are set.
    buildDialog();
  }

  @Override
  protected String getHelpKey() {
    return SETTINGS_KEY;
  }

  @Override
  protected String getDialogTitle2() {
    return "Trigger Settings";
  }

  @Override
  protected void layoutContent() {
    super.layoutContent();
    addTab("Triggers",new TriggersTab(this));
    addTab("Output",new OutputSettingsPanel(this));
  }

}
