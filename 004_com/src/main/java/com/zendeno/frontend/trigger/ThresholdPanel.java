/*
 * Wizard page that edits a ThresholdTrigger: a percentage threshold of a quantity named by the
 * subclass, an activation time, an optional separate deactivation time and an inhibition time,
 * each time with its own unit. createComponents builds the controls, addListeners hooks the
 * deactivation checkbox, and buildPanel lays them out in three titled sections. loadValues copies
 * the edited trigger into the controls and saveValues copies them back. The checkbox state decides
 * whether the deactivation label, spinner and unit box are enabled, both when toggled and right
 * after loading.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TitledSeparator;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.config.trigger.types.ThresholdTrigger;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.trigger.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public abstract class ThresholdPanel extends TriggerPanelBase {
    private JSpinner thresholdSpinner;
    private JSpinner activationTimeSpinner;
    private EnumComboBox<TimeUnit2> activationUnitBox;
    private JCheckBox deactivationCheckBox;
    private JLabel deactivationLabel;
    private JSpinner deactivationTimeSpinner;
    private EnumComboBox<TimeUnit2> deactivationUnitBox;
    private JSpinner inhibitionTimeSpinner;
    private EnumComboBox<TimeUnit2> inhibitionUnitBox;

    protected ThresholdPanel(TriggerWizard trigger, String pageID) {
        super(trigger, pageID);
    }

    // name of the quantity the threshold percentage refers to
    protected abstract String getReferenceName();

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the deactivation checkbox is handled here; every other event source goes to the
        // base page.
        if (e.getSource() == deactivationCheckBox)
            updateEnabledState();
        else
            super.actionPerformed(e);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("configure.threshold.label");
    }

    @Override
    public String getPageName() {
        return FrontendMessages.getMessage("threshold.index.label");
    }

    @Override
    public void loadValues() {
        super.loadValues();

        ThresholdTrigger config = getConfig();

        thresholdSpinner.setValue(config.getThreshold());
        activationTimeSpinner.setValue(config.getActivationTime());
        activationUnitBox.setSelectedValue(config.getActivationTimeUnit());
        // Deactivation time and unit are loaded even when the flag is off, so they show again once
        // the box is checked.
        deactivationCheckBox.setSelected(config.isDifferentDeactivationTime());
        deactivationTimeSpinner.setValue(config.getDeactivationTime());
        deactivationUnitBox.setSelectedValue(config.getDeactivationTimeUnit());
        inhibitionTimeSpinner.setValue(config.getInhibitionTime());
        inhibitionUnitBox.setSelectedValue(config.getInhibitionTimeUnit());

        // Needed after loading because setSelected does not fire an ActionEvent, so
        // actionPerformed would not update the controls.
        updateEnabledState();
    }

    @Override
    protected void saveValues() {
        super.saveValues();

        ThresholdTrigger config = getConfig();

        // Each spinner value is read through GuiUtils.commitSpinner and cast to Integer, matching
        // the integer number models built in createComponents.
        config.setThreshold(((Integer) GuiUtils.commitSpinner(thresholdSpinner)).intValue());
        config.setActivationTime(((Integer) GuiUtils.commitSpinner(activationTimeSpinner)).intValue());
        config.setActivationTimeUnit(activationUnitBox.getSelectedValue());
        config.setDifferentDeactivationTime(deactivationCheckBox.isSelected());
        // Deactivation time and unit are saved even when the flag is off, so the disabled fields
        // keep their values across load and save.
        config.setDeactivationTime(((Integer) GuiUtils.commitSpinner(deactivationTimeSpinner)).intValue());
        config.setDeactivationTimeUnit(deactivationUnitBox.getSelectedValue());
        config.setInhibitionTime(((Integer) GuiUtils.commitSpinner(inhibitionTimeSpinner)).intValue());
        config.setInhibitionTimeUnit(inhibitionUnitBox.getSelectedValue());
    }

    private ThresholdTrigger getConfig() {
        // The cast assumes the wizard is editing a ThresholdTrigger; any other trigger type throws
        // ClassCastException here.
        return (ThresholdTrigger) getTrigger().getEditedTrigger();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The threshold is a percentage from 0 to 100 in steps of 1, starting at 0; the three time
        // spinners below allow 0 up to Integer.MAX_VALUE.
        thresholdSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));

        activationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        activationUnitBox = new EnumComboBox<>(TimeUnit2.values());

        deactivationCheckBox = new JCheckBox(FrontendMessages.getMessage("use.different.minimum.time.for.deactivation.checkbox"));
        deactivationLabel = new JLabel(FrontendMessages.getMessage("deactivation.time.label"));
        deactivationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        deactivationUnitBox = new EnumComboBox<>(TimeUnit2.values());

        inhibitionTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        inhibitionUnitBox = new EnumComboBox<>(TimeUnit2.values());
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Only the deactivation checkbox is registered; spinners and unit boxes have no listener
        // here.
        deactivationCheckBox.addActionListener(this);
    }

    @Override
    protected JPanel buildPanel() {
        // Eight rows: the nogrid rows hold the three titled separators, which run across the
        // width, and unrelated gaps separate the sections.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[]unrel[nogrid]unrel[]unrel[nogrid]unrel[][]unrel[nogrid]unrel[]"));

        panel.add(new JLabel(FrontendMessages.getMessage("threshold.label")));
        // split 2 puts the spinner and the percent label after it in one cell; sgy spinners gives
        // every spinner and unit box in the group the same height.
        panel.add(thresholdSpinner, "split 2, sgy spinners, gapright unrel");
        panel.add(new JLabel(FrontendMessages.getMessage("of.0.percent.unit", getReferenceName())), "wrap");

        panel.add(new TitledSeparator(FrontendMessages.getMessage("trigger.threshold.activation.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("activation.time.label")));
        // width pref*0.7! fixes the spinner at 70 percent of its preferred width, so a 100-pixel
        // preferred width becomes a fixed 70.
        panel.add(activationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(activationUnitBox, "wrap, sgy spinners");

        panel.add(new TitledSeparator(FrontendMessages.getMessage("trigger.threshold.deactivation.label", getReferenceName())), "growx, wrap");
        // The checkbox spans both columns; the label, spinner and unit box in the next row are the
        // three controls that updateEnabledState switches.
        panel.add(deactivationCheckBox, "spanx, wrap");
        panel.add(deactivationLabel);
        panel.add(deactivationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(deactivationUnitBox, "wrap, sgy spinners");

        panel.add(new TitledSeparator(FrontendMessages.getMessage("trigger.threshold.inhibition.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("inhibition.time.label")));
        panel.add(inhibitionTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(inhibitionUnitBox, "sgy spinners");

        return panel;
    }

    /**
     * The checkbox itself always stays enabled; only the three controls that depend on it change.
     */
    private void updateEnabledState() {
        boolean enabled = deactivationCheckBox.isSelected();
        deactivationLabel.setEnabled(enabled);
        deactivationTimeSpinner.setEnabled(enabled);
        deactivationUnitBox.setEnabled(enabled);
    }
}
