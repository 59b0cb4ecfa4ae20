/*
 * Settings page for the automatic update check schedule, using the install4j schedule registry.
 * Load selects the registered schedule, falling back to NEVER when the lookup throws or returns
 * nothing, and save writes the selected schedule back. A Check Now button runs an update check
 * immediately through UpdateAction.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.gui.widgets.BaseSettingsPanel;
import com.sylanex.gui.widgets.HintTextArea;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.window.actions.UpdateAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdatesPanel extends BaseSettingsPanel implements ActionListener {
    private JComboBox scheduleCombo;
    private JButton checkNowButton;

    public UpdatesPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initAll();
    }

    private void initAll() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == checkNowButton) {
            checkForUpdates();
        }
    }

    @Override
    public void load() {
        // Starts at null so a failed lookup and a null result end in the same fallback below.
        UpdateSchedule updateSchedule = null;
        try {
            updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception ex) {
        }
        if (updateSchedule == null) {
            updateSchedule = UpdateSchedule.NEVER;
        }
        // The combo holds UpdateSchedule.ALL_VALUES, so this selects the matching schedule entry.
        scheduleCombo.setSelectedItem(updateSchedule);
    }

    @Override
    public boolean save() {
        // The cast holds because the combo is filled only with UpdateSchedule values.
        UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule) scheduleCombo.getSelectedItem());
        return true;
    }

    private void createComponents() {
        scheduleCombo = new JComboBox(UpdateSchedule.ALL_VALUES);
        checkNowButton = new JButton("Check Now");
    }

    private void addListeners() {
        checkNowButton.addActionListener(this);
    }

    private void layoutComponents() {
        // One growing column: hint, then the label and combo on one row via split, then the
        // button, with paragraph gaps between rows.
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));

        add(new HintTextArea("ZendeNo can check for updated versions of itself automatically. " +
                "The check will be performed in the background and you will only be notified if a new version is available."), "spanx, growx");

        add(new JLabel("Check for updates:"), "split");
        add(scheduleCombo, "wrap");
        add(checkNowButton);
    }

    private void checkForUpdates() {
        // Runs the action directly with a new event whose id is 0 and whose command is null, using
        // this page's dialog as the action's owner.
        new UpdateAction(getDialog()).actionPerformed(new ActionEvent(this, 0, null));
    }
}
