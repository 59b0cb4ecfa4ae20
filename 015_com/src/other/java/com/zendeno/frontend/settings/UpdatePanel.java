/*
 * Settings page for the install4j automatic update schedule. loadValues reads the schedule from
 * UpdateScheduleRegistry into a combo box of all UpdateSchedule values, and applyChanges writes
 * the selection back. The Check Now button runs a CheckForUpdatesAction at once, whatever schedule
 * is selected.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SettingsPage;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.actions.help.CheckForUpdatesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdatePanel extends SettingsPage implements ActionListener {
    private JComboBox<UpdateSchedule> scheduleCombo;
    private JButton checkNowButton;

    public UpdatePanel(GeneralSettingsDialog owner) {
        super(owner);
        init();
    }

    private void init() {
        createScheduleCombo();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == checkNowButton) {
            checkForUpdatesNow();
        }
    }

    @Override
    public void loadValues() {
        UpdateSchedule updateSchedule = null;
        try {
            // Any exception while reading the schedule is ignored, and the null value that remains
            // leads to the fallback below.
            updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception ignored) {
            // falls back to NEVER below
        }
        // Both a null result and a failed read show NEVER.
        if (updateSchedule == null) {
            updateSchedule = UpdateSchedule.NEVER;
        }
        scheduleCombo.setSelectedItem(updateSchedule);
    }

    @Override
    public boolean applyChanges() {
        // The selection is written straight to the registry, and the page always reports success.
        UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule) scheduleCombo.getSelectedItem());
        return true;
    }

    private void createScheduleCombo() {
        scheduleCombo = new JComboBox<>(UpdateSchedule.values());
        checkNowButton = new JButton("Check Now");
    }

    private void addListeners() {
        checkNowButton.addActionListener(this);
    }

    private void layoutComponents() {
        // Three rows with paragraph gaps: the explanation, the label with the combo on one split
        // row, and the button.
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));
        add(new MultiLineLabel("ZendeNo can check for updated versions of itself automatically. The check will be "
                + "performed in the background and you will only be notified if a new version is available."), "spanx, growx");

        add(new JLabel("Check for updates:"), "split");
        add(scheduleCombo, "wrap");
        add(checkNowButton);
    }

    private void checkForUpdatesNow() {
        // The action is given a fresh ActionEvent with this page as source, id 0 and no command
        // string.
        new CheckForUpdatesAction(getOwnerWindow()).actionPerformed(new ActionEvent(this, 0, null));
    }
}
