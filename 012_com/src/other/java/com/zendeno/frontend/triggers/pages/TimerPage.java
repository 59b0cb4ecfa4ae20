/*
 * The page for a timer trigger. A radio group chooses an unlimited or limited timer, and further
 * controls set a firing count, an interval and an offset from JVM start, each time with its unit.
 * refreshValues loads these from the TimerTrigger and beforeValidate writes them back. The count
 * controls are enabled only while LIMITED is selected.
 */
package com.zendeno.frontend.triggers.pages;

import com.app.ui.EnumComboBox;
import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageLabel;
import com.zendeno.frontend.triggers.DurationUnit;
import com.zendeno.frontend.triggers2.LimitType;
import com.zendeno.frontend.triggers2.TimerTrigger;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.sf.retrotranslator.runtime.java.lang._Integer;

public class TimerPage extends SettingsPanel {
    private static final String NAME = TimerPage.class.getName();

    private EnumRadioGroup<LimitType> limitGroup;
    private JSpinner countSpinner;
    private JSpinner offsetSpinner;
    private EnumComboBox<DurationUnit> offsetUnitCombo;
    private JSpinner intervalSpinner;
    private EnumComboBox<DurationUnit> intervalUnitCombo;
    private JLabel countLabel;

    public TimerPage(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // A click on either radio button re-checks whether the count applies. Events from other
        // sources, such as the wizard buttons, go to the inherited handler.
        if (limitGroup.containsButton(src)) {
            updateEnabledState();
        } else {
            super.actionPerformed(e);
        }
    }

    protected String getCompletionMessage() {
        return "Configure timer";
    }

    public String getPageTitle() {
        return "Timer";
    }

    public void refreshValues() {
        super.refreshValues();
        TimerTrigger trigger = getTimerSettings();
        limitGroup.selectKey(trigger.getType());
        countSpinner.setValue(_Integer.valueOf(trigger.getCount()));
        offsetSpinner.setValue(_Integer.valueOf(trigger.getOffsetTime()));
        offsetUnitCombo.setSelectedValue(trigger.getOffsetTimeUnit());
        intervalSpinner.setValue(_Integer.valueOf(trigger.getIntervalTime()));
        intervalUnitCombo.setSelectedValue(trigger.getIntervalTimeUnit());
        // This is called last because the radio selection above is set directly, so the count
        // controls must then be brought in line with it.
        updateEnabledState();
    }

    protected void beforeValidate() {
        super.beforeValidate();
        TimerTrigger trigger = getTimerSettings();
        trigger.setType(limitGroup.getSelectedKey());
        // The count is stored even for an unlimited timer, which keeps it when the type is
        // switched later.
        trigger.setCount((Integer)countSpinner.getValue());
        trigger.setOffsetTime((Integer)offsetSpinner.getValue());
        trigger.setOffsetTimeUnit(offsetUnitCombo.getSelectedValue());
        trigger.setIntervalTime((Integer)intervalSpinner.getValue());
        trigger.setIntervalTimeUnit(intervalUnitCombo.getSelectedValue());
    }

    private TimerTrigger getTimerSettings() {
        return (TimerTrigger)getWizard().getTrigger();
    }

    protected void createControls() {
        super.createControls();
        limitGroup = new EnumRadioGroup<LimitType>(LimitType.values());
        countLabel = new JLabel("Count:");
        // The count and both times range from 0 to Integer.MAX_VALUE in steps of 1.
        countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetUnitCombo = new EnumComboBox<DurationUnit>(DurationUnit.values());
        intervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        intervalUnitCombo = new EnumComboBox<DurationUnit>(DurationUnit.values());
    }

    protected void addListeners() {
        super.addListeners();
        limitGroup.addActionListener(this);
    }

    protected JPanel createContent() {
        // The zero gaps keep the two radio rows and the count row together as one group. The
        // 2*unrel gap separates that group from the interval row.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[]0[]0[]2*unrel[]unrel[nogrid]unrel[]"));

        panel.add(new JLabel("Timer type:"));
        panel.add(limitGroup.getButton(LimitType.UNLIMITED), "wrap");
        // skip leaves the label column empty, so the second radio button lines up under the first.
        panel.add(limitGroup.getButton(LimitType.LIMITED), "skip, wrap");
        // The count label is indented by indentGap so that it reads as part of the LIMITED option.
        panel.add(countLabel, "skip, split 2, gapbefore " + indentGap);
        // width pref*0.5! fixes the count spinner at half its preferred width.
        panel.add(countSpinner, "wrap, width pref*0.5!, sgy spinners");

        panel.add(new JLabel("Interval:"));
        panel.add(intervalSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(intervalUnitCombo, "wrap, sgy spinners");

        panel.add(new MessageLabel("You can specify an offset between the start time of the JVM and the first time that the timer will fire."), "growx, wrap");

        panel.add(new JLabel("Offset:"));
        panel.add(offsetSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(offsetUnitCombo, "wrap, sgy spinners");

        return panel;
    }

    private void updateEnabledState() {
        // With LIMITED selected, the count label and spinner are enabled. With UNLIMITED selected,
        // both are greyed out.
        boolean enabled = limitGroup.isKeySelected(LimitType.LIMITED);
        countLabel.setEnabled(enabled);
        countSpinner.setEnabled(enabled);
    }
}
