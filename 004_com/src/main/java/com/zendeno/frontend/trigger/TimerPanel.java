/*
 * Wizard page that edits a TimerTrigger: the timer type (unlimited or limited), a count that
 * applies only to the limited type, an interval and a start offset, each time with its unit.
 * createComponents builds and names the controls, addListeners hooks the type radio group, and
 * buildPanel lays them out. loadValues and saveValues copy between the controls and the edited
 * trigger. The selected type decides whether the count label and spinner are enabled, both when it
 * changes and right after loading.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TitledSeparator;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.config.trigger.types.TimerTrigger;
import com.zendeno.config.trigger.types.TimerType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.trigger.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TimerPanel extends TriggerPanelBase {
    /**
     * These names are set on the controls in createComponents, so any lookup of a control by name
     * depends on these values.
     */
    public static final String COUNT_SPINNER_NAME = "countSpinner";
    public static final String OFFSET_SPINNER_NAME = "offsetSpinner";
    public static final String OFFSET_UNIT_DROPDOWN_NAME = "offsetTimeUnitDropDown";
    public static final String INTERVAL_SPINNER_NAME = "intervalSpinner";
    public static final String INTERVAL_UNIT_DROPDOWN_NAME = "intervalTimeUnitDropDown";

    /**
     * The page ID passed to the base page is the fully qualified class name.
     */
    private static final String ID = TimerPanel.class.getName();

    private EnumRadioGroup<TimerType> typeBox;
    private JSpinner countValueSpinner;
    private JSpinner offsetValueSpinner;
    private EnumComboBox<TimeUnit2> offsetUnitBox;
    private JSpinner intervalValueSpinner;
    private EnumComboBox<TimeUnit2> intervalUnitBox;
    private JLabel countLabel;

    public TimerPanel(TriggerWizard trigger) {
        super(trigger, ID);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // isSource matches whichever of the group's radio buttons fired; any other source goes to
        // the base page.
        if (typeBox.isSource(source))
            updateCountEnabled();
        else
            super.actionPerformed(e);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("configure.timer.label");
    }

    @Override
    public String getPageName() {
        return FrontendMessages.getMessage("trigger.type.timer.index.label");
    }

    @Override
    public void loadValues() {
        super.loadValues();

        TimerTrigger timer = getTimerConfig();

        typeBox.setSelectedValue(timer.getTimerType());
        // The count is loaded even for UNLIMITED, so a value set earlier survives a switch between
        // types.
        countValueSpinner.setValue(timer.getCount());
        offsetValueSpinner.setValue(timer.getOffset());
        offsetUnitBox.setSelectedValue(timer.getOffsetUnit());
        intervalValueSpinner.setValue(timer.getInterval());
        intervalUnitBox.setSelectedValue(timer.getIntervalUnit());

        // Applied right after loading rather than relying on setSelectedValue to raise the group's
        // action event.
        updateCountEnabled();
    }

    @Override
    protected void saveValues() {
        super.saveValues();

        TimerTrigger timer = getTimerConfig();

        timer.setTimerType(typeBox.getSelectedValue());
        // The count is saved whatever the type, so with UNLIMITED the value from the disabled
        // spinner is still stored.
        timer.setCount(((Integer) GuiUtils.commitSpinner(countValueSpinner)).intValue());
        timer.setOffset(((Integer) GuiUtils.commitSpinner(offsetValueSpinner)).intValue());
        timer.setOffsetUnit(offsetUnitBox.getSelectedValue());
        timer.setInterval(((Integer) GuiUtils.commitSpinner(intervalValueSpinner)).intValue());
        timer.setIntervalUnit(intervalUnitBox.getSelectedValue());
    }

    private TimerTrigger getTimerConfig() {
        // The cast assumes a TimerTrigger is being edited; any other trigger type throws
        // ClassCastException here.
        return (TimerTrigger) getTrigger().getEditedTrigger();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        typeBox = new EnumRadioGroup<>(TimerType.values());

        countLabel = new JLabel(FrontendMessages.getMessage("count.label"));

        // All three spinners take whole numbers from 0 to Integer.MAX_VALUE in steps of 1,
        // starting at 0.
        countValueSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        countValueSpinner.setName(COUNT_SPINNER_NAME);

        offsetValueSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        offsetValueSpinner.setName(OFFSET_SPINNER_NAME);
        offsetUnitBox = new EnumComboBox<>(TimeUnit2.values());
        offsetUnitBox.setName(OFFSET_UNIT_DROPDOWN_NAME);

        intervalValueSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        intervalValueSpinner.setName(INTERVAL_SPINNER_NAME);
        intervalUnitBox = new EnumComboBox<>(TimeUnit2.values());
        intervalUnitBox.setName(INTERVAL_UNIT_DROPDOWN_NAME);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        typeBox.addActionListener(this);
    }

    @Override
    protected JPanel buildPanel() {
        // Six rows: type, second type button, count, interval after a double unrelated gap, the
        // offset separator row without grid, then offset.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow]", "[][][]2*unrel[]unrel[nogrid]unrel[]"));

        panel.add(new JLabel(FrontendMessages.getMessage("timer.type.label")));
        panel.add(typeBox.getButton(TimerType.UNLIMITED), "wrap");
        // skip leaves the label cell empty so LIMITED lines up under UNLIMITED; the count row also
        // skips it and is indented further by indentGap, a field of the base page.
        panel.add(typeBox.getButton(TimerType.LIMITED), "skip, wrap");
        panel.add(countLabel, "skip, split 2, gapbefore " + indentGap);
        // width pref*0.5! fixes the count spinner at half its preferred width, narrower than the
        // 0.7 used for the time spinners.
        panel.add(countValueSpinner, "wrap, width pref*0.5!, sgy spinners");
        panel.add(new JLabel(FrontendMessages.getMessage("interval.label")));
        panel.add(intervalValueSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(intervalUnitBox, "wrap, sgy spinners");
        panel.add(new TitledSeparator(FrontendMessages.getMessage("trigger.timer.offset.label")), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("offset.label")));
        panel.add(offsetValueSpinner, "width pref*0.7!, split 2, sgy spinners");
        panel.add(offsetUnitBox, "sgy spinners");

        return panel;
    }

    private void updateCountEnabled() {
        // The count controls are enabled only while LIMITED is selected; UNLIMITED or no selection
        // disables them.
        boolean selected = typeBox.isSelected(TimerType.LIMITED);
        countLabel.setEnabled(selected);
        countValueSpinner.setEnabled(selected);
    }
}
