/*
 * Settings page for automatic update checks, built on the install4j update schedule registry.
 * onReset reads the current schedule into a combo box of all UpdateSchedule values, and isComplete
 * writes the selection back to the registry. A Check Now button runs CheckForUpdateAction
 * immediately, independent of the saved schedule.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.actions2.CheckForUpdateAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdateSettingsPanel extends PagePanel implements ActionListener {
    private JComboBox scheduleSelector;
    private JButton checkNowButton;

    public UpdateSettingsPanel(GeneralSettingsDialog generalSettingsDialog) {
        super(generalSettingsDialog);
        initialize();
    }

    private void initialize() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == checkNowButton) {
            checkForUpdates();
        }
    }

    /**
     * Any exception from reading the registry is swallowed, and a missing schedule falls back to
     * NEVER, so the combo box always gets a concrete value.
     */
    @Override
    public void onReset() {
        UpdateSchedule updateSchedule = null;
        try {
            updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception e) {}
        if (updateSchedule == null) {
            updateSchedule = UpdateSchedule.NEVER;
        }
        scheduleSelector.setSelectedItem(updateSchedule);
    }

    /**
     * Writes the selection straight to the registry on every completion, even when it is
     * unchanged.
     */
    @Override
    public boolean isComplete() {
        UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule) scheduleSelector.getSelectedItem());
        return true;
    }

    private void createComponents() {
        scheduleSelector = new JComboBox(UpdateSchedule.ALL_VALUES);
        checkNowButton = new JButton("Check Now");
    }

    private void addListeners() {
        checkNowButton.addActionListener(this);
    }

    private void layoutComponents() {
        // The "split" on the label keeps it and the schedule combo box in one cell of the single
        // column, then "wrap" moves the button to its own row.
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));
        add(new WrappingTextLabel("ZendeNo can check for updated versions of itself automatically. The check will " +
                                  "be performed in the background and you will only be notified " +
                                  "if a new version is available."), "spanx, growx");
        add(new JLabel("Check for updates:"),"split");
        add(scheduleSelector, "wrap");
        add(checkNowButton);
    }

    /**
     * Builds a fresh action each time and invokes it directly with a synthetic event whose id is 0
     * and command is null.
     */
    private void checkForUpdates() {
        new CheckForUpdateAction(getOwnerPage()).actionPerformed(new ActionEvent(this, 0, null));
    }
}
