/*
 * Edits the duration and time unit of a Sleep action with a spinner and a unit combo. ensureBuilt
 * loads both values from the action. updateColors writes them back unless the action is a
 * BuiltinAction, whose values are left as they are.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.probe.action.Sleep;
import com.zendeno.settings.triggers.builtin.BuiltinAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SleepTimePanel extends ActionPanel {

    private JSpinner sleepTimeSpinner;
    private EnumComboPanel<TimeUnit2> sleepUnitBox;

    public SleepTimePanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        // The check uses getAction; for a builtin action the spinner and unit are not written to
        // the edited Sleep.
        if (getAction() instanceof BuiltinAction) {
            return;
        }
        Sleep settings = getSettings();
        // The spinner's SpinnerNumberModel holds Integer values, which the cast relies on.
        settings.setTime(((Integer)SwingLafUtils.getSpinnerValue(sleepTimeSpinner)).intValue());
        settings.setTimeUnit(sleepUnitBox.getSelectedValue());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        Sleep settings = getSettings();
        sleepTimeSpinner.setValue(settings.getTime());
        sleepUnitBox.setSelectedValue(settings.getTimeUnit());
    }

    private Sleep getSettings() {
        return (Sleep)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Starts at 0 and accepts 0 to Integer.MAX_VALUE in steps of 1, so negative times cannot
        // be entered.
        sleepTimeSpinner = prepareComponent(new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1)));
        sleepUnitBox = prepareComponent(new EnumComboPanel<TimeUnit2>(TimeUnit2.values()));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = prepareComponent(new JPanel(new MigLayout("insets 0", "[][][]", "[]")));
        panel.add(new JLabel(FrontendMessages.getMessage("sleep.time.label")));
        // The spinner is fixed at 70 percent of its preferred width, and the size group gives the
        // spinner and the combo the same height.
        panel.add(sleepTimeSpinner, "width pref*0.7!, sgy spinners");
        panel.add(sleepUnitBox, "sgy spinners");
        return panel;
    }
}
