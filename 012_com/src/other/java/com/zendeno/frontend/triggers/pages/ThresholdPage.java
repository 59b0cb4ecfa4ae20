/*
 * A base page for triggers that activate when a resource percentage stays above a threshold for
 * some time. refreshValues copies the ThresholdTrigger's threshold, activation, deactivation and
 * inhibition settings into spinners and unit combos. beforeValidate writes them back field by
 * field before validation. The deactivation controls are enabled only while their checkbox is
 * selected. Subclasses supply only the resource name that is used in the texts.
 */
package com.zendeno.frontend.triggers.pages;

import com.app.ui.EnumComboBox;
import com.app.ui.MessageLabel;
import com.zendeno.frontend.triggers.DurationUnit;
import com.zendeno.frontend.triggers2.ThresholdTrigger;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.sf.retrotranslator.runtime.java.lang._Integer;

public abstract class ThresholdPage extends SettingsPanel {
    private JSpinner thresholdSpinner;
    private JSpinner activationSpinner;
    private EnumComboBox<DurationUnit> activationUnitCombo;
    private JCheckBox deactivationCheckBox;
    private JLabel deactivationLabel;
    private JSpinner deactivationSpinner;
    private EnumComboBox<DurationUnit> deactivationUnitCombo;
    private JSpinner inhibitionSpinner;
    private EnumComboBox<DurationUnit> inhibitionUnitCombo;

    protected ThresholdPage(TriggerWizard wizard, String name) {
        super(wizard, name);
    }

    protected abstract String getResourceName();

    public void actionPerformed(ActionEvent e) {
        // A click on the checkbox only changes which controls are enabled. Events from other
        // sources, such as the wizard buttons, go to the inherited handler.
        if (e.getSource() == deactivationCheckBox) {
            updateEnabledState();
        } else {
            super.actionPerformed(e);
        }
    }

    protected String getCompletionMessage() {
        return "Configure threshold";
    }

    public String getPageTitle() {
        return "Threshold";
    }

    public void refreshValues() {
        super.refreshValues();
        ThresholdTrigger trigger = getThresholdSettings();
        // _Integer.valueOf boxes each int getter result for the spinner models.
        thresholdSpinner.setValue(_Integer.valueOf(trigger.getThreshold()));
        activationSpinner.setValue(_Integer.valueOf(trigger.getMinimumTime()));
        activationUnitCombo.setSelectedValue(trigger.getMinimumTimeUnit());
        deactivationCheckBox.setSelected(trigger.isUseBelowTime());
        deactivationSpinner.setValue(_Integer.valueOf(trigger.getMinimumBelowTime()));
        deactivationUnitCombo.setSelectedValue(trigger.getMinimumBelowTimeUnit());
        inhibitionSpinner.setValue(_Integer.valueOf(trigger.getInhibitDuplicateTime()));
        inhibitionUnitCombo.setSelectedValue(trigger.getInhibitDuplicateTimeUnit());
        // JCheckBox.setSelected fires no action event, so the enabled state must be updated here
        // by hand to match the loaded checkbox.
        updateEnabledState();
    }

    protected void beforeValidate() {
        super.beforeValidate();
        ThresholdTrigger trigger = getThresholdSettings();
        // The spinner models are built from int values, so they hold Integer values and these
        // casts match.
        trigger.setThreshold((Integer)thresholdSpinner.getValue());
        trigger.setMinimumTime((Integer)activationSpinner.getValue());
        trigger.setMinimumTimeUnit(activationUnitCombo.getSelectedValue());
        trigger.setUseBelowTime(deactivationCheckBox.isSelected());
        // The deactivation time and unit are written back even when the checkbox is clear, so
        // earlier values survive in the trigger.
        trigger.setMinimumBelowTime((Integer)deactivationSpinner.getValue());
        trigger.setMinimumBelowTimeUnit(deactivationUnitCombo.getSelectedValue());
        trigger.setInhibitDuplicateTime((Integer)inhibitionSpinner.getValue());
        trigger.setInhibitDuplicateTimeUnit(inhibitionUnitCombo.getSelectedValue());
    }

    private ThresholdTrigger getThresholdSettings() {
        // This assumes that the wizard's current trigger is a ThresholdTrigger.
        return (ThresholdTrigger)getWizard().getTrigger();
    }

    protected void createControls() {
        super.createControls();
        // The threshold is a percentage from 0 to 100 in steps of 1. Every time spinner runs from
        // 0 to Integer.MAX_VALUE, so negative times cannot be entered.
        thresholdSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        activationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        activationUnitCombo = new EnumComboBox<DurationUnit>(DurationUnit.values());
        deactivationCheckBox = new JCheckBox("Use different minimum time for deactivation");
        deactivationLabel = new JLabel("Deactivation time:");
        deactivationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        deactivationUnitCombo = new EnumComboBox<DurationUnit>(DurationUnit.values());
        inhibitionSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        inhibitionUnitCombo = new EnumComboBox<DurationUnit>(DurationUnit.values());
    }

    protected void addListeners() {
        super.addListeners();
        // Only the checkbox needs a listener, because the other controls are read only when
        // beforeValidate runs.
        deactivationCheckBox.addActionListener(this);
    }

    protected JPanel createContent() {
        // The layout has a label column and a growing control column, and unrel gaps set each
        // explanatory text apart from the controls it describes.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[]unrel[nogrid]unrel[]unrel[nogrid]unrel[][]unrel[nogrid]unrel[]"));

        panel.add(new JLabel("Threshold:"));
        // split 2 puts the spinner and the percent label into one cell, and sgy spinners gives
        // every spinner and combo the same height.
        panel.add(thresholdSpinner, "split 2, sgy spinners");
        panel.add(new JLabel(" % of " + getResourceName()), "wrap");

        panel.add(new MessageLabel("The trigger will only be activated when the threshold is exceeded for a minimum amount of time."), "growx, wrap");
        panel.add(new JLabel("Activation time:"));
        // width pref*0.7! fixes the spinner at 70 percent of its preferred width.
        panel.add(activationSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(activationUnitCombo, "wrap, sgy spinners");

        panel.add(new MessageLabel("By default, the trigger will be deactivated when the " + getResourceName() +
                " falls below the threshold" +
                " for the minimum amount of time configured above."), "growx, wrap");
        // span lets the checkbox take the whole row, across the label column.
        panel.add(deactivationCheckBox, "span, wrap");

        panel.add(deactivationLabel);
        panel.add(deactivationSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(deactivationUnitCombo, "wrap, sgy spinners");

        panel.add(new MessageLabel("After the trigger has been deactivated, further activations of this trigger are inhibited for a specified amount of time."), "growx, wrap");
        panel.add(new JLabel("Inhibition time:"));
        panel.add(inhibitionSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(inhibitionUnitCombo, "wrap, sgy spinners");

        return panel;
    }

    private void updateEnabledState() {
        // Selecting the checkbox enables the deactivation label, spinner and combo, and clearing
        // it greys all three out.
        boolean enabled = deactivationCheckBox.isSelected();
        deactivationLabel.setEnabled(enabled);
        deactivationSpinner.setEnabled(enabled);
        deactivationUnitCombo.setEnabled(enabled);
    }
}
