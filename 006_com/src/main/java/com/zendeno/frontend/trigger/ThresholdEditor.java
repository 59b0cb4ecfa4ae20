/*
 * Abstract wizard page that configures a threshold trigger with four settings: a percentage
 * threshold, how long it must be exceeded before activation, an optional separate time before
 * deactivation, and an inhibition time after deactivation. initialize creates the spinners and
 * unit combos, and addListeners hooks the deactivation checkbox to actionPerformed. onInit loads
 * the trigger into the controls, and onPrepare writes every value back. Subclasses supply only the
 * wording of what the threshold is measured against, through getThresholdUnit. The deactivation
 * controls are enabled only while their checkbox is selected.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger2.ThresholdTrigger;
import com.zendeno.frontend.triggers.TriggerEditDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public abstract class ThresholdEditor extends TriggerEditor2 {

  private JSpinner thresholdSpinner;
  private JSpinner activationTimeSpinner;
  private EnumComboBox activationTimeUnit;
  private JCheckBox deactivationBox;
  /**
   * Kept as a field so it can be enabled and disabled together with the deactivation spinner and
   * unit.
   */
  private JLabel deactivationLabel;
  private JSpinner deactivationTimeSpinner;
  private EnumComboBox deactivationTimeUnit;
  private JSpinner inhibitionTimeSpinner;
  private EnumComboBox inhibitionTimeUnit;

  protected ThresholdEditor(TriggerEditDialog model, String className) {
    super(model, className);
  }

  /**
   * The returned text is inserted into two labels, after " % of " and into the deactivation hint,
   * so it has to read as the measured quantity.
   */
  protected abstract String getThresholdUnit();

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the deactivation checkbox is handled here; every other event source goes to the
    // superclass.
    if (e.getSource() == deactivationBox) {
      updateEnabledState();
    } else {
      super.actionPerformed(e);
    }
  }

  @Override
  protected String getHeading() {
    return "Configure threshold";
  }

  @Override
  public String createTitleLabel() {
    return "Threshold";
  }

  @Override
  public void onInit() {
    super.onInit();
    ThresholdTrigger settings = getSettings();
    thresholdSpinner.setValue(settings.getThreshold());
    activationTimeSpinner.setValue(settings.getMinimumTime());
    activationTimeUnit.setSelectedValue(settings.getMinimumTimeUnit());
    // The below-time values are loaded even when the checkbox is off, so the disabled fields still
    // show the stored amounts.
    deactivationBox.setSelected(settings.isUseBelowTime());
    deactivationTimeSpinner.setValue(settings.getMinimumBelowTime());
    deactivationTimeUnit.setSelectedValue(settings.getMinimumBelowTimeUnit());
    inhibitionTimeSpinner.setValue(settings.getInhibitDuplicateTime());
    inhibitionTimeUnit.setSelectedValue(settings.getInhibitDuplicateTimeUnit());
    // Called last so the enabled state matches the checkbox value just loaded rather than an
    // earlier one.
    updateEnabledState();
  }

  @Override
  protected void onPrepare() {
    // The casts below rely on the spinner models built in initialize, which yield Integer
    // values.
    super.onPrepare();
    ThresholdTrigger settings = getSettings();
    settings.setThreshold((Integer)thresholdSpinner.getValue());
    settings.setMinimumTime((Integer)activationTimeSpinner.getValue());
    settings.setMinimumTimeUnit((TimeUnit2)activationTimeUnit.getSelectedValue());
    // The deactivation time and unit are written even when the checkbox is unchecked, so they are
    // kept until it is checked again.
    settings.setUseBelowTime(deactivationBox.isSelected());
    settings.setMinimumBelowTime((Integer)deactivationTimeSpinner.getValue());
    settings.setMinimumBelowTimeUnit((TimeUnit2)deactivationTimeUnit.getSelectedValue());
    settings.setInhibitDuplicateTime((Integer)inhibitionTimeSpinner.getValue());
    settings.setInhibitDuplicateTimeUnit((TimeUnit2)inhibitionTimeUnit.getSelectedValue());
  }

  private ThresholdTrigger getSettings() {
    return (ThresholdTrigger)getModel().getTrigger();
  }

  @Override
  protected void initialize() {
    super.initialize();
    // Range 0 to 100 in steps of 1, matching the percentage label placed after it.
    thresholdSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));

    activationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    activationTimeUnit = new EnumComboBox(TimeUnit2.values());

    deactivationBox = new JCheckBox("Use different minimum time for deactivation");
    deactivationLabel = new JLabel("Deactivation time:");
    deactivationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    deactivationTimeUnit = new EnumComboBox(TimeUnit2.values());

    inhibitionTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    inhibitionTimeUnit = new EnumComboBox(TimeUnit2.values());
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    deactivationBox.addActionListener(this);
  }

  @Override
  protected JPanel createContent() {
    // Two columns, a label then a growing field. Each time setting puts its spinner and unit into
    // one cell through split 2, and sgy spinners gives every spinner and combo the same height.
    JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[]unrel[nogrid]unrel[]unrel[nogrid]unrel[][]unrel[nogrid]unrel[]"));
    panel.add(new JLabel("Threshold:"));
    panel.add(thresholdSpinner, "split 2, sgy spinners");
    panel.add(new JLabel(" % of " + getThresholdUnit()), "wrap");
    panel.add(new WrappingTextLabel("The trigger will only be activated when the threshold is exceeded for a minimum amount of time."), "growx, wrap");
    panel.add(new JLabel("Activation time:"));
    // The time spinners are fixed at 70% of their preferred width, with the unit combo beside them
    // in the same cell.
    panel.add(activationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
    panel.add(activationTimeUnit, "wrap, sgy spinners");
    panel.add(new WrappingTextLabel("By default, the trigger will be deactivated when the " + getThresholdUnit() + " falls below the threshold"
            + " for the minimum amount of time configured above."), "growx, wrap");
    panel.add(deactivationBox, "spanx, wrap");
    panel.add(deactivationLabel);
    panel.add(deactivationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
    panel.add(deactivationTimeUnit, "wrap, sgy spinners");
    panel.add(new WrappingTextLabel("After the trigger has been deactivated, further activations of this trigger are inhibited for a specified amount of time."), "growx, wrap");
    panel.add(new JLabel("Inhibition time:"));
    panel.add(inhibitionTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
    panel.add(inhibitionTimeUnit, "sgy spinners");
    return panel;
  }

  private void updateEnabledState() {
    // Checked enables the label, spinner and unit; unchecked greys out all three while keeping
    // their values.
    boolean b = deactivationBox.isSelected();
    deactivationLabel.setEnabled(b);
    deactivationTimeSpinner.setEnabled(b);
    deactivationTimeUnit.setEnabled(b);
  }
}
