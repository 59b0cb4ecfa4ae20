/*
 * Shared base for trigger pages that set a threshold from 0 to 100 together with an activation
 * time, an optional deactivation time and an inhibition time, each entered as a spinner plus a
 * time unit combo. Subclasses supply only a page key and getThresholdLabel, which fills the
 * threshold and deactivation texts. loadSettings copies the ThresholdTriggerConfig values into the
 * controls, and saveSettings reads them back. The deactivation check box greys out its three
 * controls through actionPerformed and updateEnabledState.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.b.j.triggers.ThresholdTriggerConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public abstract class ThresholdPage
        extends TriggerConfigPage
{
    /**
     * Each time value is a pair: a spinner for the amount and an EnumComboPanel for its TimeUnit2
     * unit. deactivationLabel is kept as a field so it can be greyed out together with its pair.
     */
    private JSpinner thresholdSpinner;
    private JSpinner activationSpinner;
    private EnumComboPanel<TimeUnit2> activationCombo;
    private JCheckBox deactivationCheck;
    private JLabel deactivationLabel;
    private JSpinner deactivationSpinner;
    private EnumComboPanel<TimeUnit2> deactivationCombo;
    private JSpinner inhibitionSpinner;
    private EnumComboPanel<TimeUnit2> inhibitionCombo;

    protected ThresholdPage(TriggerEditor editor, String pageName)
    {
        super(editor, pageName);
    }

    /**
     * Names the measured quantity. It is read while the content panel is built and passed as the
     * argument of two messages.
     */
    protected abstract String getThresholdLabel();

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only the deactivation check box is handled here; other events keep the superclass
        // behaviour.
        if (e.getSource() == deactivationCheck)
        {
            updateEnabledState();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("configure.threshold.label");
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("threshold.index.label");
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();


        ThresholdTriggerConfig thresholdTrigger = getThresholdTrigger();
        thresholdSpinner.setValue(thresholdTrigger.getThreshold());
        activationSpinner.setValue(thresholdTrigger.getActivationTime());
        activationCombo.setSelectedValue(thresholdTrigger.getActivationUnit());
        deactivationCheck.setSelected(thresholdTrigger.isDeactivationEnabled());
        deactivationSpinner.setValue(thresholdTrigger.getDeactivationTime());
        deactivationCombo.setSelectedValue(thresholdTrigger.getDeactivationUnit());
        inhibitionSpinner.setValue(thresholdTrigger.getInhibitionTime());
        inhibitionCombo.setSelectedValue(thresholdTrigger.getInhibitionUnit());
        // setSelected on a JCheckBox fires no ActionEvent, so the deactivation controls are
        // enabled or greyed out here to match the loaded value.
        updateEnabledState();
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        ThresholdTriggerConfig thresholdTrigger = getThresholdTrigger();
        // The Integer casts rely on the spinner models being built with int arguments, whose
        // values are Integer. For example, a threshold of 80 is read as Integer 80 and stored as
        // int 80.
        thresholdTrigger.setThreshold(((Integer)SwingLafUtils.getSpinnerValue(thresholdSpinner)).intValue());
        thresholdTrigger.setActivationTime(((Integer)SwingLafUtils.getSpinnerValue(activationSpinner)).intValue());
        thresholdTrigger.setActivationUnit(activationCombo.getSelectedValue());
        // Deactivation time and unit are stored even when the check box is off, so the config
        // keeps them next to the disabled flag.
        thresholdTrigger.setDeactivationEnabled(deactivationCheck.isSelected());
        thresholdTrigger.setDeactivationTime(((Integer)SwingLafUtils.getSpinnerValue(deactivationSpinner)).intValue());
        thresholdTrigger.setDeactivationUnit(deactivationCombo.getSelectedValue());
        thresholdTrigger.setInhibitionTime(((Integer)SwingLafUtils.getSpinnerValue(inhibitionSpinner)).intValue());
        thresholdTrigger.setInhibitionUnit(inhibitionCombo.getSelectedValue());
    }

    private ThresholdTriggerConfig getThresholdTrigger()
    {
        // Requires the editor's trigger to be a ThresholdTriggerConfig; any other type fails the
        // cast with ClassCastException.
        return (ThresholdTriggerConfig)getEditor().getTrigger();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        // The threshold spinner runs from 0 to 100 in steps of 1. The three time spinners allow 0
        // up to Integer.MAX_VALUE, so negative times cannot be entered.
        thresholdSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        activationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        activationCombo = new EnumComboPanel<TimeUnit2>(TimeUnit2.values());
        deactivationCheck = new JCheckBox(FrontendMessages.getMessage("use.different.minimum.time.for.deactivation.checkbox"));
        deactivationLabel = new JLabel(FrontendMessages.getMessage("deactivation.time.label"));
        deactivationSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        deactivationCombo = new EnumComboPanel<TimeUnit2>(TimeUnit2.values());
        inhibitionSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        inhibitionCombo = new EnumComboPanel<TimeUnit2>(TimeUnit2.values());
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        deactivationCheck.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel()
    {
        // The row constraints list eight rows. The nogrid ones carry the three MessageLabels, so
        // their text does not follow the column grid. Unrel gaps separate the groups, but the
        // check box row and the deactivation row below it have no gap between them.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0","[]rel[grow]", "[]unrel[nogrid]unrel[]unrel[nogrid]unrel[][]unrel[nogrid]unrel[]"));

        panel.add(new JLabel(FrontendMessages.getMessage("threshold.label")));
        // sgy spinners puts every spinner and unit combo into one size group, so they all get
        // equal heights across the rows.
        panel.add(thresholdSpinner, "split 2, sgy spinners, gapright unrel");
        panel.add(new JLabel(FrontendMessages.getMessage("of.0.percent.unit", getThresholdLabel())), "wrap");

        panel.add(new MessageLabel(FrontendMessages.getMessage("trigger.threshold.activation.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("activation.time.label")));
        // width pref*0.7! fixes each time spinner at 70% of its preferred width, and split 2
        // shares the cell with the unit combo.
        panel.add(activationSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(activationCombo, "wrap, sgy spinners");

        panel.add(new MessageLabel(FrontendMessages.getMessage("trigger.threshold.deactivation.label", getThresholdLabel())), "growx, wrap");
        panel.add(deactivationCheck, "spanx, wrap");
        panel.add(deactivationLabel);
        panel.add(deactivationSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(deactivationCombo, "wrap, sgy spinners");

        panel.add(new MessageLabel(FrontendMessages.getMessage("trigger.threshold.inhibition.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("inhibition.time.label")));
        panel.add(inhibitionSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(inhibitionCombo, "sgy spinners");

        return panel;
    }

    /**
     * One check box value drives all three deactivation controls, so they are enabled or disabled
     * together.
     */
    private void updateEnabledState()
    {
        boolean isEnabled = deactivationCheck.isSelected();
        deactivationLabel.setEnabled(isEnabled);
        deactivationSpinner.setEnabled(isEnabled);
        deactivationCombo.setEnabled(isEnabled);
    }
}
