/*
 * Settings page that places the session's trigger list under a caption. It copies the list to and
 * from the trigger configuration of the hosting window's settings: load fills the list from that
 * configuration, and save writes the list's triggers back.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.trigger.TriggerConfig;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TriggerSettingsPage extends ProbePanelBase {
  private static final String SETTINGS_KEY = "zendeno.sessions.triggers.settings";
  private TriggerListPanel triggerList;

  public TriggerSettingsPage(TriggerSettingsPanel owner) {
    super(owner);
    // The list must exist before buildLayout adds it to the page.
    createTriggerList();
    buildLayout();
    afterLayout();
  }

  private void createTriggerList() {
    triggerList = new TriggerListPanel(this);
  }

  private void buildLayout() {
    setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));

    add(new JLabel("Triggers defined for the current session:"), "wrap");
    add(triggerList);
    GuiHelper.enableHelp(this, SETTINGS_KEY);
  }

  private void afterLayout() {
  }

  protected boolean save() {
    // Replaces the configured actions with the list's triggers and always reports success.
    getWindow().getSettings().getTriggerConfig().setActions(triggerList.getTriggers());
    return true;
  }

  protected void load() {
    // The base class loads first, then the list is filled from the window's trigger configuration.
    super.load();
    TriggerConfig settings = getWindow().getSettings().getTriggerConfig();
    triggerList.setTriggers(settings.getActions());
  }
}
