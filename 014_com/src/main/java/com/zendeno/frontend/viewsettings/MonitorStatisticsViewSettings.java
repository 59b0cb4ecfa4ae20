/*
 * Dialog with two TimeUnit2 radio groups, one for blocking times and one for waiting times. Both
 * are bound to the MonitorStatisticsSettings returned by getEnvironmentView. createButtons creates
 * the groups before buildLayout adds them. Showing the dialog loads both values, and initializing
 * it saves both.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.MonitorStatisticsSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.TimeUnit2;

import javax.swing.JPanel;

public class MonitorStatisticsViewSettings extends NoticeComponent<SessionFrame> {
  private RadioButtonGroup<TimeUnit2> blockingTimeScale;
  private RadioButtonGroup<TimeUnit2> waitingTimeScale;

  public MonitorStatisticsViewSettings(SessionFrame owner) {
    super(owner);
    setShowExtraButtons(false);
    setupDialog();
  }

  protected void createButtons() {
    super.createButtons();
    blockingTimeScale = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());
    waitingTimeScale = new RadioButtonGroup<TimeUnit2>(TimeUnit2.values());
  }

  protected void buildLayout() {
    super.buildLayout();

    JPanel panel = getMainPanel();
    panel.add(createHorizontalPanel("Time Scale For Blocking Times", blockingTimeScale));
    panel.add(createHorizontalPanel("Time Scale For Waiting Times", waitingTimeScale));
  }

  public MonitorStatisticsSettings getConf() {
    // getSettings returns this same object, so the base class and this dialog work on one
    // configuration.
    return getOwner2().getSessionConf().getEnvironmentView();
  }

  protected void loadFromConfig() {
    MonitorStatisticsSettings conf = getConf();
    blockingTimeScale.setSelectedValue(conf.getBlockingScale());
    waitingTimeScale.setSelectedValue(conf.getWaitingScale());
  }

  protected boolean saveToConfig() {
    MonitorStatisticsSettings conf = getConf();
    conf.setWaitingScale(waitingTimeScale.getSelectedValue());
    conf.setBlockingScale(blockingTimeScale.getSelectedValue());
    // No validation is done, so saving always succeeds.
    return true;
  }

  public ViewSettingsBase getSettings() {
    return getConf();
  }
}
