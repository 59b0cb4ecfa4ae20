/*
 * Wizard page for a Timer2 trigger: unlimited or limited repeats with a count, an interval and an
 * offset from JVM start, each time with a TimeUnit2. It follows the same steps as the other
 * trigger pages: createControls, addListeners, createPanel, then loadValues and saveValues against
 * the program's trigger. The count label and spinner are enabled only while LIMITED is selected,
 * refreshed on load and on each radio button event.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger2.RepeatLimit;
import com.zendeno.trigger2.Timer2;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Main configuration panel for timer triggers.
 */
public class TimerConfigPanel extends TriggerConfigBase {
    /**
     * These names are given to the components with setName so other code can find them by name.
     */
    public static final String COUNT_SPINNER = "countSpinner";
    public static final String OFFSET_SPINNER = "offsetSpinner";
    public static final String OFFSET_UNIT_DROPDOWN = "offsetTimeUnitDropDown";
    public static final String INTERVAL_SPINNER = "intervalSpinner";
    public static final String INTERVAL_UNIT_DROPDOWN = "intervalTimeUnitDropDown";
    /**
     * The page id passed to the base class is this class's fully qualified name.
     */
    private static final String PANEL_ID = TimerConfigPanel.class.getName();

    private RadioButtonGroup<RepeatLimit> timerTypeGroup;
    private JSpinner countSpinner;
    private JSpinner offsetSpinner;
    private EnumComboBox<TimeUnit2> offsetUnitBox;
    private JSpinner intervalSpinner;
    private EnumComboBox<TimeUnit2> intervalUnitBox;
    private JLabel countLabel;

    public TimerConfigPanel(TriggerEditor program) {
        super(program, PANEL_ID);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        
        // Events from any button in the radio group only refresh the count controls; all other
        // sources go to the base class.
        if (timerTypeGroup.containsSource(source)) {
            updateCountControls();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getDialogTitle() {
        return "Configure timer";
    }

    @Override
    public String getPageName() {
        return "Timer";
    }

    @Override
    public void loadValues() {
        super.loadValues();
        
        Timer2 timer = getTimerTrigger();
        timerTypeGroup.setSelectedValue(timer.getRepeatLimit());
        countSpinner.setValue(timer.getCount());
        offsetSpinner.setValue(timer.getOffsetTime());
        offsetUnitBox.setValue(timer.getOffsetTimeUnit());
        intervalSpinner.setValue(timer.getIntervalTime());
        intervalUnitBox.setValue(timer.getIntervalTimeUnit());
        
        // The count controls are refreshed explicitly after loading rather than relying on an
        // event from setSelectedValue.
        updateCountControls();
    }
    
    @Override
    protected void saveValues() {
        super.saveValues();

        Timer2 timer = getTimerTrigger();
        timer.setRepeatLimit(timerTypeGroup.getSelectedValue());
        // The count is saved even when UNLIMITED is selected, so its last value is kept. The cast
        // holds because the spinner model was built from ints.
        timer.setCount((Integer)countSpinner.getValue());
        timer.setOffsetTime((Integer)offsetSpinner.getValue());
        timer.setOffsetTimeUnit(offsetUnitBox.getValue());
        timer.setIntervalTime((Integer)intervalSpinner.getValue());
        timer.setIntervalTimeUnit(intervalUnitBox.getValue());
    }
    
    private Timer2 getTimerTrigger() {
        // The program's trigger must be a Timer2, or loading and saving throw ClassCastException.
        return (Timer2)getProgram().getTrigger();
    }

    @Override
    protected void createControls() {
        super.createControls();
        
        timerTypeGroup = new RadioButtonGroup<RepeatLimit>(RepeatLimit.values());

        countLabel = new JLabel("Count:");
        // Count, offset and interval all range from 0 to Integer.MAX_VALUE in steps of 1.
        countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        countSpinner.setName(COUNT_SPINNER);
        
        offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetSpinner.setName(OFFSET_SPINNER);
        offsetUnitBox = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
        offsetUnitBox.setName(OFFSET_UNIT_DROPDOWN);
        
        intervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        intervalSpinner.setName(INTERVAL_SPINNER);
        intervalUnitBox = new EnumComboBox<TimeUnit2>(TimeUnit2.values());
        intervalUnitBox.setName(INTERVAL_UNIT_DROPDOWN);
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        
        timerTypeGroup.addActionListener(this);
    }
    
    @Override
    protected JPanel createPanel() {
        // Six rows: the two radio buttons and the count sit with zero gaps between them, a double
        // unrelated gap comes before the interval, and the "nogrid" row holds the offset help
        // text.
        JPanel panel = new JPanel(new MigLayout(
                "fillx, insets 0",
                "[]rel[grow]",
                "[]0[]0[]2*unrel[]unrel[nogrid]unrel[]"
        ));
        
        panel.add(new JLabel("Timer type:"));
        panel.add(timerTypeGroup.getButton(RepeatLimit.UNLIMITED),  "wrap");
        // "skip" leaves the label column empty, so the LIMITED button lines up under the UNLIMITED
        // one.
        panel.add(timerTypeGroup.getButton(RepeatLimit.LIMITED), "skip, wrap");
        
        // The count label shares its cell with the spinner and is moved right by the inherited gap
        // field, which puts it under the LIMITED option.
        panel.add(countLabel, "skip, split 2, gapbefore " + gap);
        // "width pref*0.5!" fixes the count spinner at half its preferred width.
        panel.add(countSpinner, "wrap, width pref*0.5!, sgy spinners");
        
        panel.add(new JLabel("Interval:"));
        panel.add(intervalSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(intervalUnitBox, "wrap, sgy spinners");
        
        panel.add(new PlainTextArea(
                "You can specify an offset between the start time of the JVM and the first time that the timer will fire."),
                "growx, wrap"
        );
        panel.add(new JLabel("Offset:"));
        panel.add(offsetSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(offsetUnitBox, "sgy spinners");
        
        return panel;
    }

    private void updateCountControls() {
        // Only LIMITED enables the count controls; with UNLIMITED both are disabled but keep their
        // value.
        boolean limited = timerTypeGroup.isSelected(RepeatLimit.LIMITED);
        
        countLabel.setEnabled(limited);
        countSpinner.setEnabled(limited);
    }
}
