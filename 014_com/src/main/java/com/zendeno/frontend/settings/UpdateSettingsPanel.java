/*
 * Settings page for automatic update checks, backed by the install4j update schedule registry.
 * reload reads the stored schedule into a combo box holding all UpdateSchedule values, and
 * applyChanges writes the chosen value back. The Check Now button runs CheckUpdateAction
 * immediately, using the page's owner window.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SettingsPanel;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.views.actions.CheckUpdateAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdateSettingsPanel extends SettingsPanel implements ActionListener {

    private JComboBox<UpdateSchedule> scheduleBox;
    private JButton checkButton;

    public UpdateSettingsPanel(Window dialog) {
        super(dialog);
        init();
    }

    private void init() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the Check Now button is registered with this listener.
        if (e.getSource() == checkButton) {
            checkNow();
        }
    }

    @Override
    public void reload() {
        // Any exception while reading, or a null result, falls back to NEVER, so the combo box
        // always gets a valid selection.
        UpdateSchedule schedule = null;
        try {
            schedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception ignored) {}
        if (schedule == null) {
            schedule = UpdateSchedule.NEVER;
        }
        scheduleBox.setSelectedItem(schedule);
    }

    @Override
    public boolean applyChanges() {
        // Always reports success; the combo box only offers UpdateSchedule values, so there is
        // nothing to validate.
        UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule) scheduleBox.getSelectedItem());
        return true;
    }

    private void createComponents() {
        scheduleBox = new JComboBox<UpdateSchedule>(UpdateSchedule.values());
        checkButton = new JButton("Check Now");
    }

    private void addListeners() {
        checkButton.addActionListener(this);
    }

    private void layoutComponents() {
        // The para gaps put paragraph spacing between the text, the schedule row and the button.
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));

        add(new PlainTextArea("ZendeNo can check for updated versions of itself automatically. The check will be performed in the background and you " +
                "will only be notified if a new version is available."), "spanx, growx");
        add(new JLabel("Check for updates:"), "split");
        add(scheduleBox, "wrap");

        add(checkButton);
    }

    private void checkNow() {
        // Uses a synthetic event with id 0 and no command string, because the action is triggered
        // from code rather than by a user gesture.
        new CheckUpdateAction(getOwner()).actionPerformed(new ActionEvent(this, 0, null));
    }
}
