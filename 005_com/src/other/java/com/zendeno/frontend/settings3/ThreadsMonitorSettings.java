/*
 * Settings dialog for the threads monitor view, with five checkboxes that choose which thread
 * states are shown: runnable, waiting, blocked, network I/O and dead. The checkboxes are built in
 * createComponents and grouped into one titled panel in layoutComponents. onShow fills them from
 * the session's ThreadsMonitorViewSettings and shouldShow copies them back. shouldShow accepts any
 * combination, including all five cleared, and always returns true.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.ThreadsMonitorViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsMonitorSettings extends ViewSettingsDialog<FrontendContext> {
  private JCheckBox runnableCheckBox;
  private JCheckBox waitingCheckBox;
  private JCheckBox blockedCheckBox;
  private JCheckBox netIoCheckBox;
  private JCheckBox deadCheckBox;

  public ThreadsMonitorSettings(FrontendContext m) {
    super(m);
    setScrollable(false);
    initDialog();
  }

  @Override
  public ViewSettings getSettings() {
    return getMonitorSettings();
  }

  protected ThreadsMonitorViewSettings getMonitorSettings() {
    return getSession().getThreadsMonitorSettings();
  }

  @Override
  protected void onShow() {
    // The model is fetched from the session on each showing, so the boxes show the current
    // session's settings.
    ThreadsMonitorViewSettings monitorModel = getMonitorSettings();
    runnableCheckBox.setSelected(monitorModel.isShowRunnable());
    waitingCheckBox.setSelected(monitorModel.isShowWaiting());
    blockedCheckBox.setSelected(monitorModel.isShowBlocked());
    netIoCheckBox.setSelected(monitorModel.isShowNetIo());
    deadCheckBox.setSelected(monitorModel.isShowDead());
  }

  @Override
  protected boolean shouldShow() {
    // Each checkbox is written straight to its matching flag, with no validation.
    ThreadsMonitorViewSettings monitorModel = getMonitorSettings();
    monitorModel.setShowRunnable(runnableCheckBox.isSelected());
    monitorModel.setShowWaiting(waitingCheckBox.isSelected());
    monitorModel.setShowBlocked(blockedCheckBox.isSelected());
    monitorModel.setShowNetIo(netIoCheckBox.isSelected());
    monitorModel.setShowDead(deadCheckBox.isSelected());
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    runnableCheckBox = new JCheckBox(FrontendMessages.getMessage("show.runnable.checkbox"));
    waitingCheckBox = new JCheckBox(FrontendMessages.getMessage("show.waiting.checkbox"));
    blockedCheckBox = new JCheckBox(FrontendMessages.getMessage("show.blocked.checkbox"));
    netIoCheckBox = new JCheckBox(FrontendMessages.getMessage("show.netio.checkbox"));
    deadCheckBox = new JCheckBox(FrontendMessages.getMessage("show.dead.checkbox"));
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("threads.monitor.view.settings.title"));
    // The thread-state panel is the only content this class adds after the superclass layout.
    getContentPanel().add(createThreadStatesPanel());
  }

  private JPanel createThreadStatesPanel() {
    JPanel panel = createTitledPanel(FrontendMessages.getMessage("show.threads.title"));
    panel.add(runnableCheckBox);
    panel.add(waitingCheckBox);
    panel.add(blockedCheckBox);
    panel.add(netIoCheckBox);
    panel.add(deadCheckBox);
    return panel;
  }
}
