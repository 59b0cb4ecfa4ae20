/*
 * Abstract wizard page for a Threshold trigger: a percentage threshold, an activation time, an
 * optional separate deactivation time and an inhibition time, each time with a TimeUnit2.
 * Subclasses supply only the name of the measured value used in the label and help text.
 * createControls builds the controls, addListeners wires the checkbox, and createPanel lays
 * everything out. loadValues copies the trigger into the controls and saveValues copies them back.
 * The deactivation controls are enabled only while their checkbox is ticked.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger2.Threshold;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Config page of the trigger settings.
 */
public abstract class ThresholdConfigPanel extends TriggerConfigBase {
    /**
     * Limited by its model to 0 through 100, shown as a percentage of the measured value.
     */
    private JSpinner thresholdSpinner;
    private JSpinner activationTimeSpinner;
    private EnumComboBox<TimeUnit2> activationUnitBox;
    
    private JCheckBox differentDeactivationBox;
    private JLabel deactivationLabel;
    private JSpinner deactivationTimeSpinner;
    private EnumComboBox<TimeUnit2> deactivationUnitBox;
    
    private JSpinner inhibitionTimeSpinner;
    private EnumComboBox<TimeUnit2> inhibitionUnitBox;
    
    protected ThresholdConfigPanel(TriggerEditor program, String id) {
        super(program, id);
    }

    /**
     * Called from createPanel, both for the " % of ..." label and inside the deactivation help
     * text.
     */
    protected abstract String getMeasuredValueName();

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the deactivation checkbox is handled here; every other event goes to the base
        // class.
        if (e.getSource() == differentDeactivationBox) {
            updateDeactivationControls();
        } else {
            super.actionPerformed(e);
        }
    }
    
    @Override
    protected String getDialogTitle() {
        return "Configure threshold";
    }

    @Override
    public String getPageName() {
        return "Threshold";
    }

    @Override
    public void loadValues() {
        super.loadValues();
        
        Threshold threshold = getThresholdTrigger();
        thresholdSpinner.setValue(threshold.getThreshold());
        activationTimeSpinner.setValue(threshold.getMinimumTime());
        activationUnitBox.setValue(threshold.getMinimumTimeUnit());

        differentDeactivationBox.setSelected(threshold.isUseBelowTime());
        // Deactivation values are loaded even when the checkbox is off, so they survive and are
        // saved back unchanged.
        deactivationTimeSpinner.setValue(threshold.getMinimumBelowTime());        
        deactivationUnitBox.setValue(threshold.getMinimumBelowTimeUnit());

        inhibitionTimeSpinner.setValue(threshold.getInhibitDuplicateTime());        
        inhibitionUnitBox.setValue(threshold.getInhibitDuplicateTimeUnit());
        
        // Needed because setSelected on a JCheckBox fires no ActionEvent, so the listener does not
        // update the enabled state after a load.
        updateDeactivationControls();
    }

    @Override
    protected void saveValues() {
        super.saveValues();
        
        Threshold threshold = getThresholdTrigger();
        // Each spinner model is built from int arguments and holds Integer values, which makes
        // these casts hold.
        threshold.setThreshold((Integer)thresholdSpinner.getValue());
        threshold.setMinimumTime((Integer)activationTimeSpinner.getValue());
        threshold.setMinimumTimeUnit(activationUnitBox.getValue());

        // The deactivation time is saved whatever the checkbox says, so turning the option back on
        // restores the last value.
        threshold.setUseBelowTime(differentDeactivationBox.isSelected());
        threshold.setMinimumBelowTime((Integer)deactivationTimeSpinner.getValue());        
        threshold.setMinimumBelowTimeUnit(deactivationUnitBox.getValue());
        
        threshold.setInhibitDuplicateTime((Integer)inhibitionTimeSpinner.getValue());        
        threshold.setInhibitDuplicateTimeUnit(inhibitionUnitBox.getValue());
    }
    
    private Threshold getThresholdTrigger() {
        // The program's trigger must be a Threshold, or the first load or save throws
        // ClassCastException.
        return (Threshold)getProgram().getTrigger();
    }
    
    @Override
    protected void createControls() {
        super.createControls();
        
        // SpinnerNumberModel arguments are initial value, minimum, maximum and step: here 0, 0,
        // 100, 1.
        thresholdSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        // Times range from 0 to Integer.MAX_VALUE in steps of 1; the unit is chosen in the combo
        // box beside each spinner.
        activationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        activationUnitBox = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
        
        differentDeactivationBox = new JCheckBox("Use different minimum time for deactivation");
        deactivationLabel = new JLabel("Deactivation time:");
        deactivationTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        deactivationUnitBox = new EnumComboBox<TimeUnit2>(TimeUnit2.values());

        inhibitionTimeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        inhibitionUnitBox = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        
        differentDeactivationBox.addActionListener(this);
    }
    
    @Override
    protected JPanel createPanel() {
        // Eight row specs for the eight rows added below; the three "nogrid" rows hold the help
        // texts. The checkbox row and the deactivation row have no "unrel" gap between them, so
        // they stay together.
        JPanel panel = new JPanel(new MigLayout(
                "fillx, insets 0",
                "[]rel[grow]",
                "[]unrel[nogrid]unrel[]unrel[nogrid]unrel[][]unrel[nogrid]unrel[]"
        ));
        
        panel.add(new JLabel("Threshold:"));
        // "split 2" shares the cell with the percent label, and "sgy spinners" puts the component
        // in a size group that gives all its members one height.
        panel.add(thresholdSpinner, "split 2, sgy spinners");
        panel.add(new JLabel(" % of " + getMeasuredValueName()), "wrap");

        panel.add(new PlainTextArea(
                "The trigger will only be activated when the threshold is exceeded for a minimum amount of time."),
                "growx, wrap"
        );
                
        panel.add(new JLabel("Activation time:"));
        // "width pref*0.7!" fixes the spinner at 70% of its preferred width; the same rule is used
        // for the other time spinners.
        panel.add(activationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(activationUnitBox, "wrap, sgy spinners");
        
        panel.add(new PlainTextArea(
                "By default, the trigger will be deactivated when the " + getMeasuredValueName() +
                " falls below the threshold" +
                " for the minimum amount of time configured above."),
                "growx, wrap"
        );
        
        panel.add(differentDeactivationBox, "spanx, wrap");
        panel.add(deactivationLabel);
        panel.add(deactivationTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(deactivationUnitBox, "wrap, sgy spinners");

        panel.add(new PlainTextArea(
                "After the trigger has been deactivated," +
                " further activations of this trigger are inhibited for a specified amount of time."),
                "growx, wrap"
        );
        panel.add(new JLabel("Inhibition time:"));
        panel.add(inhibitionTimeSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(inhibitionUnitBox, "sgy spinners");
                
        return panel;
    }
    
    /**
     * Disabling keeps the values in the controls, which saveValues still stores.
     */
    private void updateDeactivationControls() {
        boolean enabled = differentDeactivationBox.isSelected();
        
        deactivationLabel.setEnabled(enabled);
        deactivationTimeSpinner.setEnabled(enabled);
        deactivationUnitBox.setEnabled(enabled);
    }
}
