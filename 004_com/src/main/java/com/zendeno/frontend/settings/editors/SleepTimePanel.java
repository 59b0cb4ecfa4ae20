/*
 * Edits a sleep action's duration as a whole number in a spinner plus a time unit from a combo of
 * every TimeUnit2 value. load copies both from the action, and save writes them back unless the
 * trigger configuration is an OomTriggerFactory.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SelectionComboBox;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.backend.triggers.actions.SleepAction;
import com.zendeno.backend.triggers.types.OomTriggerFactory;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel for choosing the sleep time.
 */
@SuppressWarnings({"ALL"})
public class SleepTimePanel extends ActionEditor {
    private JSpinner sleepSpinner;
    private SelectionComboBox<TimeUnit2> sleepUnitCombo;

    public SleepTimePanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void save() {
        super.save();
        // For an OomTriggerFactory configuration nothing is written, so changes to the spinner and
        // the unit never reach the action.
        if (getTriggerConfig() instanceof OomTriggerFactory) {
            return;
        }

        SleepAction model = getModel();
        // The committed spinner value is cast to Integer, which matches the integer number model
        // built in init.
        model.setSleepTime((Integer) GuiUtils.commitSpinner(sleepSpinner));
        model.setSleepUnit(sleepUnitCombo.getSelectedValue());
    }

    @Override
    protected void load() {
        super.load();
        SleepAction model = getModel();

        sleepSpinner.setValue(model.getSleepTime());
        sleepUnitCombo.setSelectedValue(model.getSleepUnit());
    }

    private SleepAction getModel() {
        return (SleepAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        // Starts at 0 and accepts 0 through Integer.MAX_VALUE in steps of 1, so a negative
        // duration cannot be entered.
        sleepSpinner = registerComponent(new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1)));
        sleepUnitCombo = registerComponent(new SelectionComboBox<TimeUnit2>(TimeUnit2.values()));
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = registerComponent(new JPanel(new MigLayout("insets 0", "[][][]", "[]")));
        p.add(new JLabel(FrontendMessages.getMessage("sleep.time.label")));
        // The spinner width is fixed at 70% of its preferred width, and the shared sgy group gives
        // the spinner and the combo the same height.
        p.add(sleepSpinner, "width pref*0.7!, sgy spinners");
        p.add(sleepUnitCombo, "sgy spinners");
        return p;
    }
}
