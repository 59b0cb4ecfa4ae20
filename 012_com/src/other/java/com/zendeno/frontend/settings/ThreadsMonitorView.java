/*
 * Single-page dialog that chooses which thread states the threads monitor shows, with one checkbox
 * per state. populateFields copies each flag from the session's threads monitor settings into its
 * checkbox, and applyFields copies them back in the same pairs. The checkboxes are created in
 * createButtons and placed in layoutDialog, so createButtons must run first.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.ProfilerWindow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadsMonitorView extends LegendModel<ProfilerWindow> {
  private JCheckBox runnableCheckBox;
  private JCheckBox waitingCheckBox;
  private JCheckBox blockedCheckBox;
  private JCheckBox netIoCheckBox;
  private JCheckBox deadCheckBox;

  private static final String threadsMonitorSettingsId = "zendeno.views.threads.monitor.settings";

  public ThreadsMonitorView(ProfilerWindow owner) {
    super(owner);
    setUseTabs(false);
    buildDialog();
  }

  public ConfigNode getSettingsObject() {
    return getThreadsSettings();
  }

  /**
   * Looked up from the owner's session on every call rather than cached in a field.
   */
  protected ThreadsMonitorSettings getThreadsSettings() {
    return getOwner().getSession().getThreadsMonitorSettings();
  }

  protected String getSettingsId() {
    return threadsMonitorSettingsId;
  }

  protected void populateFields() {
    ThreadsMonitorSettings settings = getThreadsSettings();
    runnableCheckBox.setSelected(settings.isRunnable());
    // The waiting box maps to the waiting-on-condition flag and the blocked box to the
    // waiting-on-monitor flag. applyFields keeps the same pairing.
    waitingCheckBox.setSelected(settings.isWaitingOnCondition());
    blockedCheckBox.setSelected(settings.isWaitingOnMonitor());
    netIoCheckBox.setSelected(settings.isNetIo());
    deadCheckBox.setSelected(settings.isDead());
  }

  protected boolean applyFields() {
    ThreadsMonitorSettings settings = getThreadsSettings();
    settings.setRunnable(runnableCheckBox.isSelected());
    settings.setWaitingOnCondition(waitingCheckBox.isSelected());
    settings.setWaitingOnMonitor(blockedCheckBox.isSelected());
    settings.setNetIo(netIoCheckBox.isSelected());
    settings.setDead(deadCheckBox.isSelected());
    // Checkboxes cannot hold invalid input, so the result is always true.
    return true;
  }

  protected void createButtons() {
    super.createButtons();
    runnableCheckBox = new JCheckBox("Show runnable threads");
    waitingCheckBox = new JCheckBox("Show waiting threads");
    blockedCheckBox = new JCheckBox("Show blocked threads");
    netIoCheckBox = new JCheckBox("Show threads in net I/O");
    deadCheckBox = new JCheckBox("Show dead threads");
  }

  protected void layoutDialog() {
    super.layoutDialog();
    setTitle("Threads Monitor View Settings");
    JPanel panel = getPlainPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(createCheckBoxPanel(), gbc);
    // The checkbox panel takes row 0 at its natural height. The filler in row 1 takes all the
    // vertical weight so the boxes stay at the top.
    gbc.gridy = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(new JPanel(), gbc);
  }

  private JPanel createCheckBoxPanel() {
    JPanel panel = createBoxPanel("Show Threads");

    panel.add(runnableCheckBox);
    panel.add(waitingCheckBox);
    panel.add(blockedCheckBox);
    panel.add(netIoCheckBox);
    panel.add(deadCheckBox);

    return panel;
  }

}
