/*
 * Configures a timer trigger in the trigger wizard: whether it fires without limit or a limited
 * number of times, the count, the interval with its time unit, and an initial offset with its time
 * unit. Values load from the wizard's trigger, which must be a TimerTriggerModel, and save back
 * the same way. Clicks on the limit-type radio buttons go through actionPerformed, which enables
 * the count controls only for a limited timer; all other events go to the base class. Public name
 * constants let the spinners and drop-downs be found by component name.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InfoTextArea;
import com.welneria.framework.gui.OptionGroup;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.event.TimerTriggerModel;
import com.zendeno.trigger.event.TimerType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.config.trigger.TriggerWizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TimerTriggerEditor extends TriggerEditor {
    public static final String COUNT_SPINNER_NAME = "countSpinner";
    public static final String OFFSET_SPINNER_NAME = "offsetSpinner";
    public static final String OFFSET_TIME_UNIT_DROPDOWN_NAME = "offsetTimeUnitDropDown";
    public static final String INTERVAL_SPINNER_NAME = "intervalSpinner";
    public static final String INTERVAL_TIME_UNIT_DROPDOWN_NAME = "intervalTimeUnitDropDown";
    private static final String CLASS_NAME = TimerTriggerEditor.class.getName();

    private OptionGroup<TimerType> limitTypeGroup;
    private JSpinner countSpinner;
    private JSpinner offsetSpinner;
    private EnumComboPanel<TimeUnit2> offsetUnitDropDown;
    private JSpinner intervalSpinner;
    private EnumComboPanel<TimeUnit2> intervalUnitDropDown;
    private JLabel countLabel;

    public TimerTriggerEditor(TriggerWizard parent) {
        super(parent, CLASS_NAME);
    }

    /**
     * Only the limit-type buttons are handled here. Passing other sources to super keeps the base
     * class's own event handling working.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (limitTypeGroup.containsSource(source)) {
            updateEnabledState();
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    protected String getConfigureTitle() {
        return FrontendMessages.getMessage("configure.timer.label");
    }

    @Override
    public String getTriggerTypeLabel() {
        return FrontendMessages.getMessage("trigger.type.timer.index.label");
    }


    @Override
    public void loadValues() {
        super.loadValues();
        TimerTriggerModel model = getTimerTrigger();
        limitTypeGroup.setSelected(model.getTimerType());
        countSpinner.setValue(model.getCount());
        offsetSpinner.setValue(model.getOffset());
        offsetUnitDropDown.setSelected(model.getOffsetUnit());
        intervalSpinner.setValue(model.getInterval());
        intervalUnitDropDown.setSelected(model.getIntervalUnit());
        // Runs after the values are set, so the count controls match the loaded timer type rather
        // than their earlier state.
        updateEnabledState();
    }

    @Override
    protected void saveValues() {
        super.saveValues();
        TimerTriggerModel model = getTimerTrigger();
        // The count is saved even when the timer is unlimited and its spinner is disabled, so a
        // count entered earlier is kept.
        model.setTimerType(limitTypeGroup.getSelected());
        // The spinner models are integer models, so the returned value casts to Integer.
        model.setCount((Integer)GuiUtils.commitAndGetValue(countSpinner));
        model.setOffset((Integer)GuiUtils.commitAndGetValue(offsetSpinner));
        model.setOffsetUnit(offsetUnitDropDown.getSelected());
        model.setInterval((Integer)GuiUtils.commitAndGetValue(intervalSpinner));
        model.setIntervalUnit(intervalUnitDropDown.getSelected());
    }

    private TimerTriggerModel getTimerTrigger() {
        return (TimerTriggerModel)getWizard().getTrigger();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        limitTypeGroup = new OptionGroup<TimerType>(TimerType.values());
        countLabel = new JLabel(FrontendMessages.getMessage("count.label"));
        // Integer model from 0 to Integer.MAX_VALUE in steps of 1, so negative counts cannot be
        // entered. The offset and interval spinners below use the same range.
        countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        countSpinner.setName(COUNT_SPINNER_NAME);
        offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetSpinner.setName(OFFSET_SPINNER_NAME);
        offsetUnitDropDown = new EnumComboPanel<TimeUnit2>(TimeUnit2.values());
        offsetUnitDropDown.setName(OFFSET_TIME_UNIT_DROPDOWN_NAME);

        intervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        intervalSpinner.setName(INTERVAL_SPINNER_NAME);
        intervalUnitDropDown = new EnumComboPanel<TimeUnit2>(TimeUnit2.values());
        intervalUnitDropDown.setName(INTERVAL_TIME_UNIT_DROPDOWN_NAME);
    }


    @Override
    protected void addListeners() {
        super.addListeners();
        // The cast picks the ActionListener overload, so button clicks reach actionPerformed
        // above.
        limitTypeGroup.addActionListener((ActionListener)this);
    }

    @Override
    protected JPanel createPanel() {
        // Two columns, caption then value. The row constraints put a double unrelated gap before
        // the interval row, take the info row out of the grid, and add another unrelated gap
        // before the offset row.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[][][]2*unrel[]unrel[nogrid]unrel[]"));
        panel.add(new JLabel(FrontendMessages.getMessage("timer.type.label")));
        panel.add(limitTypeGroup.getButton(TimerType.UNLIMITED), "wrap");
        // skip leaves the caption column empty, so the second radio button lines up under the
        // first.
        panel.add(limitTypeGroup.getButton(TimerType.LIMITED), "skip, wrap");
        // The count label and spinner share the second cell, indented by indentGap under the
        // limited option.
        panel.add(countLabel, "skip, split 2, gapbefore " + indentGap);
        // The spinners group gives every spinner and drop-down the same height, so their rows line
        // up.
        panel.add(countSpinner, "wrap, width pref*0.5!, sgy spinners");
        panel.add(new JLabel(FrontendMessages.getMessage("interval.label")));
        panel.add(intervalSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(intervalUnitDropDown, "wrap, sgy spinners");
        panel.add(new InfoTextArea(FrontendMessages.getMessage("trigger.timer.offset.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("offset.label")));
        panel.add(offsetSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(offsetUnitDropDown, "sgy spinners");
        return panel;
    }

    /**
     * For example, with UNLIMITED selected, limited is false and both the count label and spinner
     * are disabled; selecting LIMITED enables them again.
     */
    private void updateEnabledState() {
        boolean limited = limitTypeGroup.isSelected(TimerType.LIMITED);
        countLabel.setEnabled(limited);
        countSpinner.setEnabled(limited);
    }
}
