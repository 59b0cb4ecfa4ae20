/*
 * Tab that shows the session's trigger list. onReset copies the session's trigger entries into the
 * list, and computeEnabled writes the list's items back to the same settings. Unlike the output
 * tab, it never refuses.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.trigger.PrintMessageSettings;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TriggersTab extends AbstractOptionPanel {

  private static final String SETTINGS_KEY="zendeno.sessions.triggers.settings";

  private TriggerListPanel triggerList;

  public TriggersTab(TriggerSettingsPanel page) {
    super(page);
    createTriggerList();
    buildUi();
    initExtras();
  }

  private void createTriggerList() {
    triggerList=new TriggerListPanel(this);
  }

  private void buildUi() {
    // The label row takes its preferred height, and the list row takes all remaining space.
    setLayout(new MigLayout("fill, insets 0","[fill]","[pref]rel[grow,fill]"));
    add(new JLabel("Triggers defined for the current session:"),"wrap");
    add(triggerList);
    FrontendUtil.enableHelp(this,SETTINGS_KEY);
  }

  private void initExtras() {

  }

  @Override
  protected boolean computeEnabled() {
    PrintMessageSettings settings=getSettingsPage().getSession2().getTriggers();
    // Replaces the session's entries with whatever the list currently holds; no validation is
    // done, so this always returns true.
    settings.setEntries(triggerList.getItems());
    return true;
  }

  @Override
  protected void onReset() {
    super.onReset();
    PrintMessageSettings settings=getSettingsPage().getSession2().getTriggers();
    triggerList.setItems(settings.getEntries());
  }

}
