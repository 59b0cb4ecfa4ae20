/*
 * The general-settings tab for automatic update checks, backed by the install4j update schedule
 * registry. loadSettings selects the stored schedule in the combo box and falls back to NEVER, and
 * applySettings writes the selection back. The check-now button runs a CheckForUpdateAction right
 * away through actionPerformed.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.MultilineLabel;
import com.welneria.framework.gui.SettingsTab;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions2.CheckForUpdateAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class UpdateSettingsPanel extends SettingsTab implements ActionListener {

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private JComboBox<UpdateSchedule> scheduleCombo;
    private JButton checkNowButton;

    // ----------------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------------

    public UpdateSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initialize();
    }

    private void initialize() {
        createComponents();
        layoutPanel();
        addListeners();
    }

    // ----------------------------------------------------------------------
    // ActionListener implementation
    // ----------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == checkNowButton)
            checkForUpdatesNow();
    }

    // ----------------------------------------------------------------------
    // SettingsTab implementation
    // ----------------------------------------------------------------------
    
    @Override
    public void loadSettings() {
        UpdateSchedule currentSchedule = null;
        try {
            currentSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception ex) {
            // ignored, falls back to NEVER below
        }
        // Both a null result and an exception from the registry end up here, so the combo box
        // always receives a schedule.
        if (currentSchedule == null)
            currentSchedule = UpdateSchedule.NEVER;
        scheduleCombo.setSelectedItem(currentSchedule);
    }

    @Override
    public boolean applySettings() {
        UpdateSchedule schedule = (UpdateSchedule) scheduleCombo.getSelectedItem();
        // The selected schedule is passed to the registry without further checks, and the method
        // always returns true.
        UpdateScheduleRegistry.setUpdateSchedule(schedule);
        return true;
    }

    // ----------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------

    private void createComponents() {
        // The combo box lists every UpdateSchedule value, so any schedule the registry returns can
        // be selected.
        scheduleCombo = new JComboBox<>(UpdateSchedule.values());
        checkNowButton = new JButton(FrontendMessages.getMessage("check.now.action"));
    }

    private void addListeners() {
        checkNowButton.addActionListener(this);
    }

    private void layoutPanel() {
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));
        add(new MultilineLabel(FrontendMessages.getText("automatic.update.check",
                "ZendeNo can check for updated versions of itself automatically. " +
                        "The check will be performed in the background and you will only be notified if a new version is available.")),
                "spanx, growx");
        // split keeps the label and the combo box in the same cell; wrap then moves the button to
        // the next row.
        add(new JLabel(FrontendMessages.getMessage("check.for.updates.label")), "split");
        add(scheduleCombo, "wrap");
        add(checkNowButton);
    }

    private void checkForUpdatesNow() {
        // A new action is created for each click and invoked directly, with a synthetic event
        // whose id is 0 and whose command is null.
        new CheckForUpdateAction(getParentWindow()).actionPerformed(new ActionEvent(this, 0, null));
    }
}
