/*
 * Settings page for automatic update checks, made of a combo box of update schedules and a button
 * that runs an update check at once. onBeforeShow loads the current schedule from the update
 * schedule registry and uses NEVER when the schedule cannot be read or is unset. commitChanges
 * writes the chosen schedule back and always reports success.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.MessageLabel;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.zendeno.frontend.actions.CheckForUpdateAction;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UpdateCheckPanel extends EditorComponent implements ActionListener {

    /**
     * Holds every UpdateSchedule value, in the order values() returns them.
     */
    private JComboBox<UpdateSchedule> scheduleBox;
    private JButton checkNowButton;

    public UpdateCheckPanel(SettingsDialog settingsDialog) {
        super(settingsDialog);
        initUi();
    }

    private void initUi() {
        createWidgets();
        layoutPanel();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == checkNowButton) {
            // openJreSettings is the method that starts the update check action.
            openJreSettings();
        }
    }

    @Override
    public void onBeforeShow() {
        UpdateSchedule updateSchedule;
        try {
            updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        } catch (Exception e) {
            // ignore
            updateSchedule = null;
        }
        if (updateSchedule == null) {
            updateSchedule = UpdateSchedule.NEVER;
        }
        scheduleBox.setSelectedItem(updateSchedule);
    }

    @Override
    public boolean commitChanges() {
        // Written on every commit, even when the selection has not changed.
        UpdateScheduleRegistry.setUpdateSchedule((UpdateSchedule)scheduleBox.getSelectedItem());
        return true;
    }

    private void createWidgets() {
        scheduleBox = new JComboBox<>(UpdateSchedule.values());
        checkNowButton = new JButton(FrontendMessages.getMessage("check.now.action"));

    }

    private void addListeners() {
        checkNowButton.addActionListener(this);
    }

    private void layoutPanel() {
        // Three rows separated by paragraph gaps: the explanation text, the label beside the combo
        // box, and the button.
        setLayout(new MigLayout("wrap", "[grow]", "[]para[]para[]"));
        add(new MessageLabel(FrontendMessages.getText("automatic.update.check", "ZendeNo can check for updated versions of itself automatically. The check will be performed in the background and you will only be notified if a new version is available.")), "spanx, growx");
        add(new JLabel(FrontendMessages.getMessage("check.for.updates.label")), "split");
        add(scheduleBox, "wrap");
        add(checkNowButton);
    }

    private void openJreSettings() {
        // A new CheckForUpdateAction is made for each click, with this panel as the event source,
        // event id 0 and no command string.
        new CheckForUpdateAction(getOwner()).actionPerformed(new ActionEvent(this, 0, null));
    }

}
