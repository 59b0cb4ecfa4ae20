/*
 * Configures a timer trigger: an unlimited or limited type, a repeat count, and an interval and an
 * offset, each with a time unit. loadFromAction copies the trigger's fields into the widgets built
 * in initComponents, saveToAction copies them back, and createPanel lays them out. A change of the
 * type radio is caught in actionPerformed and only toggles the count row, which is enabled just
 * for the limited type.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.b.j.triggers.TimerTrigger;
import com.zendeno.b.j.triggers.TimerType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TimerTriggerPanel extends TriggerConfigPage {

    // Component names
    public static final String COUNT_SPINNER_NAME = "countSpinner";
    /**
     * Names given to the widgets through setName, so they can be looked up by component name.
     */
    public static final String OFFSET_SPINNER_NAME = "offsetSpinner";
    public static final String OFFSET_UNIT_NAME = "offsetTimeUnitDropDown";
    public static final String INTERVAL_SPINNER_NAME = "intervalSpinner";
    public static final String INTERVAL_UNIT_NAME = "intervalTimeUnitDropDown";

    private static final String CLASS_NAME = TimerTriggerPanel.class.getName();

    private EnumRadioButtonGroup<TimerType> typeSelector;
    private JSpinner countSpinner;
    private JSpinner offsetSpinner;
    private EnumComboPanel<TimeUnit2> offsetUnitBox;
    private JSpinner intervalSpinner;
    private EnumComboPanel<TimeUnit2> intervalUnitBox;
    private JLabel countLabel;

    public TimerTriggerPanel(TriggerEditor editor) {
        super(editor, CLASS_NAME);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Events from the type radio buttons stop here; every other event goes to the superclass
        // handler.
        if (typeSelector.isEventSource(source)) updateEnabledState();
        else super.actionPerformed(e);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("configure.timer.label");
    }

    @Override
    public String getTypeLabel() {
        return FrontendMessages.getMessage("trigger.type.timer.index.label");
    }

    @Override
    public void loadFromAction() {
        super.loadFromAction();

        TimerTrigger action = getAction();
        typeSelector.setSelectedValue(action.getTimerType());
        countSpinner.setValue(action.getCount());
        offsetSpinner.setValue(action.getOffset());
        offsetUnitBox.setSelectedValue(action.getOffsetUnit());
        intervalSpinner.setValue(action.getInterval());
        intervalUnitBox.setSelectedValue(action.getIntervalUnit());

        // Runs after the radio selection is loaded, so the count row's enabled state follows the
        // loaded type. For example, an unlimited timer leaves the count spinner disabled.
        updateEnabledState();
    }

    @Override
    protected void saveToAction() {
        super.saveToAction();

        TimerTrigger action = getAction();
        action.setTimerType(typeSelector.getSelectedValue());
        // The Integer casts rely on the integer number models the spinners get in initComponents.
        // The count is saved even when the type is unlimited and its spinner is disabled.
        action.setCount(((Integer) SwingLafUtils.getSpinnerValue(countSpinner)).intValue());
        action.setOffset(((Integer) SwingLafUtils.getSpinnerValue(offsetSpinner)).intValue());
        action.setOffsetUnit(offsetUnitBox.getSelectedValue());
        action.setInterval(((Integer) SwingLafUtils.getSpinnerValue(intervalSpinner)).intValue());
        action.setIntervalUnit(intervalUnitBox.getSelectedValue());
    }

    private TimerTrigger getAction() {
        return (TimerTrigger)getEditor().getTrigger();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        typeSelector = new EnumRadioButtonGroup<>(TimerType.values());
        countLabel = new JLabel(FrontendMessages.getMessage("count.label"));
        // All three spinners start at 0 and take whole numbers from 0 to Integer.MAX_VALUE in
        // steps of 1, so negative values cannot be entered.
        countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        countSpinner.setName(COUNT_SPINNER_NAME);
        offsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetSpinner.setName(OFFSET_SPINNER_NAME);
        offsetUnitBox = new EnumComboPanel<>(TimeUnit2.values());
        offsetUnitBox.setName(OFFSET_UNIT_NAME);
        intervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        intervalSpinner.setName(INTERVAL_SPINNER_NAME);
        intervalUnitBox = new EnumComboPanel<>(TimeUnit2.values());
        intervalUnitBox.setName(INTERVAL_UNIT_NAME);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        typeSelector.addActionListener(this);
    }

    @Override
    protected JPanel createPanel() {
        // The rows are unlimited, limited, count, interval, message and offset. A double unrelated
        // gap sets the interval row apart, and the message row ignores the column grid.
        JPanel panel = new JPanel(new MigLayout(
                "fillx, insets 0", "[]rel[grow]", "[][][]2*unrel[]unrel[nogrid]unrel[]"));

        panel.add(new JLabel(FrontendMessages.getMessage("timer.type.label")));
        panel.add(typeSelector.getButton(TimerType.UNLIMITED), "wrap");
        panel.add(typeSelector.getButton(TimerType.LIMITED), "skip, wrap");

        // The count row skips the label column and is indented by gapBefore inside the second
        // column, below the limited radio button.
        panel.add(countLabel, "skip, split 2, gapbefore " + gapBefore);
        // The "!" fixes the spinner at half its preferred width. "sgy spinners" gives all spinners
        // and unit boxes one shared height.
        panel.add(countSpinner, "wrap, width pref*0.5!, sgy spinners");

        panel.add(new JLabel(FrontendMessages.getMessage("interval.label")));
        panel.add(intervalSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(intervalUnitBox, "wrap, sgy spinners");

        panel.add(new MessageLabel(FrontendMessages.getMessage("trigger.timer.offset.label")), "growx, wrap");

        panel.add(new JLabel(FrontendMessages.getMessage("offset.label")));
        panel.add(offsetSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(offsetUnitBox, "sgy spinners");

        return panel;
    }

    private void updateEnabledState() {
        // Example: with UNLIMITED selected, enabled is false, so the count label and spinner are
        // both disabled.
        boolean enabled = typeSelector.isSelected(TimerType.LIMITED);
        countLabel.setEnabled(enabled);
        countSpinner.setEnabled(enabled);
    }

}
