/*
 * Detail panel for sleep actions that edits a duration with a spinner and a time unit with an enum
 * combo. update copies both values from the SleepAction into the widgets, and reset writes them
 * back unless the config service is an OomTrigger.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.trigger.TimeUnit2;
import com.zendeno.action.SleepAction;
import com.zendeno.trigger.standard.OomTrigger;
import com.sylanex.gui.widgets.EnumCombo;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class SleepTimePanel extends ActionPanel {
    private JSpinner sleepSpinner;
    private EnumCombo<TimeUnit2> stateCombo;

    public SleepTimePanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        // For an OomTrigger nothing is written, and super.reset() is skipped as well.
        if (getConfigService() instanceof OomTrigger) {
            return;
        }

        SleepAction sleepAction = getSleepAction();
        // The spinner model was built from int values, so its value is an Integer and the cast
        // holds.
        sleepAction.setDuration((Integer) sleepSpinner.getValue());
        sleepAction.setTimeUnit(stateCombo.getSelected());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        SleepAction sleepAction = getSleepAction();

        sleepSpinner.setValue(sleepAction.getDuration());
        stateCombo.setSelected(sleepAction.getTimeUnit());
    }

    private SleepAction getSleepAction() {
        return (SleepAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        
        // Starts at 0 and allows any non-negative int, stepping by 1.
        sleepSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        styleComponent(sleepSpinner);

        stateCombo = new EnumCombo<TimeUnit2>(TimeUnit2.values());
        styleComponent(stateCombo);
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][]", "[]"));
        styleComponent(panel);

        panel.add(styleComponent(new JLabel("Sleep time:")));
        // The spinner is 70% of its preferred width, and the shared size group gives the spinner
        // and the combo the same height.
        panel.add(sleepSpinner, "width pref*0.7!, sgy spinners");
        panel.add(stateCombo, "sgy spinners");

        return panel;
    }
}
