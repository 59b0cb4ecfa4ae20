/*
 * Edits a sleep action as a non-negative amount plus a TriggerTimeUnit. The widgets are created in
 * createRenderer, filled from SleepTimeSettings in buildContent, written back in
 * applySelectionColors and laid out in isSkinEnabled.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.trigger.TriggerTimeUnit;
import com.zendeno.trigger.action.SleepTimeSettings;
import com.zendeno.trigger2.OutOfMemory;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SleepPanel extends ActionPanel {
  private JSpinner sleepTimeSpinner;
  private EnumComboBox<TriggerTimeUnit> threadStateSelector;

  public SleepPanel(ActionListPanel listPanel) {
    super(listPanel);
  }

  protected void applySelectionColors() {
    super.applySelectionColors();
    // When the action settings are an OutOfMemory, only the superclass part is applied. The sleep
    // fields are left untouched.
    if (getActionSettings() instanceof OutOfMemory)
      return;
    SleepTimeSettings settings = getSettings();
    // The spinner's model holds Integer values, so the value is cast and then unboxed.
    settings.setSleepTime(((Integer) sleepTimeSpinner.getValue()).intValue());
    settings.setSleepTimeUnit(threadStateSelector.getSelectedValue());
  }

  protected void buildContent() {
    super.buildContent();

    SleepTimeSettings settings = getSettings();
    sleepTimeSpinner.setValue(settings.getSleepTime());
    threadStateSelector.setSelectedValue(settings.getSleepTimeUnit());
  }

  private SleepTimeSettings getSettings() {
    return (SleepTimeSettings) getAction();
  }

  protected void createRenderer() {
    super.createRenderer();

    // Starts at 0 and steps by 1. The range is 0 to Integer.MAX_VALUE, so a negative time cannot
    // be entered through the spinner.
    sleepTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    registerComponent(sleepTimeSpinner);

    threadStateSelector = new EnumComboBox<TriggerTimeUnit>(TriggerTimeUnit.values());
    registerComponent(threadStateSelector);
  }

  protected JComponent isSkinEnabled() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[][][]", "[]"));
    registerComponent(panel);
    panel.add(registerComponent(new JLabel("Sleep time:")));
    // The "!" fixes the spinner width at 70% of its preferred width. The shared "spinners" size
    // group gives the spinner and the unit box the same height.
    panel.add(sleepTimeSpinner, "width pref*0.7!, sgy spinners");
    panel.add(threadStateSelector, "sgy spinners");
    return panel;
  }
}
