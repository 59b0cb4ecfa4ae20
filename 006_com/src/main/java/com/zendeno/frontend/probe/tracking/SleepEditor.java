/*
 * Edits a sleep action as a non-negative amount plus a time unit. initCellRenderer creates the
 * spinner and unit combo, and build loads them from the action. createExtraComponent lays out the
 * label, spinner and unit in one row, and commit writes them back.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.action.SleepAction;
import com.zendeno.trigger2.OomTrigger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SleepEditor extends ActionPanel {

  private JSpinner sleepSpinner;
  private EnumComboBox sleepUnitBox;

  public SleepEditor(ActionEditor editor) {
    super(editor);
  }

  @Override
  public void commit() {
    // sleep settings are not stored for OOM triggers
    if (getSettings() instanceof OomTrigger) {
      return;
    }
    SleepAction s = getSleep();
    // The cast holds because the spinner model was built with int bounds, so it yields Integer
    // values.
    s.setTime((Integer) sleepSpinner.getValue());
    s.setTimeUnit((TimeUnit2) sleepUnitBox.getSelectedValue());
    super.commit();
  }

  @Override
  protected void build() {
    super.build();
    SleepAction s = getSleep();
    sleepSpinner.setValue(s.getTime());
    sleepUnitBox.setSelectedValue(s.getTimeUnit());
  }

  private SleepAction getSleep() {
    return (SleepAction) getAction();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    // Start 0, minimum 0, maximum Integer.MAX_VALUE, step 1, so a negative sleep time cannot be
    // entered.
    sleepSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    register(sleepSpinner);
    sleepUnitBox = new EnumComboBox(TimeUnit2.values());
    register(sleepUnitBox);
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[][][]", "[]"));
    register(panel);
    panel.add(register(new JLabel("Sleep time:")));
    // The spinner is fixed at 70% of its preferred width and shares a height group with the unit
    // combo.
    panel.add(sleepSpinner, "width pref*0.7!, sgy spinners");
    panel.add(sleepUnitBox, "sgy spinners");
    return panel;
  }
}
