/*
 * Lets the user pick one SyncMode and enter the target that goes with it: a directory with a
 * browse button for copying, an SSH target, or a command. Every action from the radio group
 * re-runs updateFieldStates, which enables only the inputs of the selected mode. loadSettings and
 * saveSettings move values between the controls and a SessionConfig, validateInput checks the copy
 * and command cases before saving, and saveState/restoreState keep a snapshot that a caller can
 * roll back to. The last browsed directory is kept in a static field shared by all instances.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.launch.SyncMode;
import com.zendeno.settings.SessionConfig;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import static com.welneria.framework.gui.SwingLafUtils.setDescendantsEnabled;
import static com.welneria.framework.gui.SwingLafUtils.setEnabledUnlessNested;
import static com.zendeno.launch.SyncMode.COMMAND;
import static com.zendeno.launch.SyncMode.COPY;
import static com.zendeno.launch.SyncMode.MANUAL;
import static com.zendeno.launch.SyncMode.SSH;

public class ConfigSyncPanel extends JPanel implements ActionListener {

    /**
     * Shared across every panel instance: seeded from the directory field's text on the first
     * browse, then replaced by each directory the user picks.
     */
    private static File lastDirectory = null;

    private JTextField targetDirField;
    private JButton browseButton;
    private JTextField sshField;
    private JTextField commandField;
    private RadioButtonGroup<SyncMode> syncModeGroup;
    private ButtonModel savedSelection;
    private String savedTargetText;
    private String savedSshText;
    private String savedCommandText;

    /**
     * With withSshSyncAction set, the SSH button sits alone on its row; otherwise it gets a colon
     * and the SSH text field beside it. The SSH field is created and loaded in both cases.
     */
    public ConfigSyncPanel(boolean withSshSyncAction) {
        createRadioButtons(withSshSyncAction);
        layoutPanel(withSshSyncAction);
        addListeners();
    }

    public void loadSettings(SessionConfig sc) {
        syncModeGroup.select(sc.getConfigSyncMode());
        targetDirField.setText(sc.getConfigSyncCopyTarget());
        sshField.setText(sc.getConfigSyncSshTarget());
        commandField.setText(sc.getConfigSyncCommand());
        updateFieldStates();
    }

    public void saveSettings(SessionConfig sc) {
        // Only the target of the selected mode is written; the other targets keep their earlier
        // config values, and MANUAL writes nothing but the mode.
        if (isCopyMode()) {
            sc.setConfigSyncCopyTarget(getTargetDirectory().getPath());
        } else if (isSshMode()) {
            sc.setConfigSyncSshTarget(getSshText());
        } else if (isCommandMode()) {
            sc.setConfigSyncCommand(getCommandText());
        }
        sc.setConfigSyncMode(syncModeGroup.getSelected());
    }

    /**
     * Create the radio buttons and text input fields.
     */
    private void createRadioButtons(boolean withSshSyncAction) {
        targetDirField = new UndoableTextField();
        browseButton = StyledListCellRendererBase.createBrowseButton();
        sshField = new UndoableTextField();
        commandField = new UndoableTextField();
        syncModeGroup = new RadioButtonGroup<SyncMode>(SyncMode.values());
        // The colon is added only when a text field follows the SSH button, matching layoutPanel.
        if (!withSshSyncAction) {
            appendColon(syncModeGroup.getButton(SSH));
        }
        appendColon(syncModeGroup.getButton(COPY));
        appendColon(syncModeGroup.getButton(COMMAND));
        // Runs before any settings are loaded, so the inputs start out matching the group's
        // initial selection.
        updateFieldStates();
    }

    private void appendColon(JRadioButton button) {
        button.setText(button.getText() + ":");
    }

    private void layoutPanel(boolean withSshSyncAction) {
        setLayout(new MigLayout("insets 0", "[][grow, fill]"));

        // MANUAL, and SSH when it has no field, are added with a "|wrap" constraint and no input
        // beside them; every other mode is followed by its input, which ends the row.
        syncModeGroup.addButton(this, MANUAL, "|wrap");

        if (withSshSyncAction) {
            syncModeGroup.addButton(this, SSH, "|wrap");
        } else {
            syncModeGroup.addButton(this, SSH);
            add(sshField, "wrap");
        }

        syncModeGroup.addButton(this, COPY);
        add(createDirectoryRow(), "wrap");

        syncModeGroup.addButton(this, COMMAND);
        add(commandField, "wrap");
    }

    private void addListeners() {
        syncModeGroup.addActionListener(this);
        browseButton.addActionListener(this);
    }

    public boolean isCopyMode() {
        return syncModeGroup.isSelected(COPY);
    }

    public boolean isSshMode() {
        return syncModeGroup.isSelected(SSH);
    }

    public File getTargetDirectory() {
        return new File(targetDirField.getText().trim());
    }

    public String getSshText() {
        return sshField.getText().trim();
    }

    public boolean isCommandMode() {
        return syncModeGroup.isSelected(COMMAND);
    }

    public String getCommandText() {
        return commandField.getText().trim();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Plain JPanel.setEnabled does not change child components, so the state is pushed to all
        // descendants here.
        setDescendantsEnabled(this, enabled);
    }

    public boolean validateInput() {
        // Copy is checked before command and the first failure returns, so at most one message
        // appears per call. A copy target fails when blank or when the path does not exist; the
        // SSH target is not checked.
        if (isCopyMode() && (targetDirField.getText().trim().length() == 0 || !getTargetDirectory().exists())) {
            FrontendUtil.showMessage(
                    getParent(),
                    "Please select a valid target directory.", 0);
            targetDirField.requestFocus();
            return false;
        }
        if (isCommandMode() && commandField.getText().trim().length() == 0) {
            FrontendUtil.showMessage(
                    getParent(),
                    "Please enter a command for the config file synchronization.", 0);
            commandField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio actions refresh the enabled inputs; the browse button opens the directory chooser.
        if (syncModeGroup.contains(source)) {
            updateFieldStates();
        } else if (source == browseButton) {
            chooseDirectory();
        }
    }

    private JPanel createDirectoryRow() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(targetDirField, BorderLayout.CENTER);
        panel.add(browseButton, BorderLayout.EAST);
        return panel;
    }

    private void chooseDirectory() {
        if (lastDirectory == null) {
            // Seeded from the field only while lastDirectory is still null, so later browses start
            // in the last chosen directory even if the field was edited. Cancelling the chooser
            // leaves both the field and lastDirectory unchanged.
            lastDirectory = new File(targetDirField.getText());
        }
        DirectoryChooser chooser = DirectoryChooser.create().parent(this).
                currentDirectory(lastDirectory).title("Locate target directory");
        if (chooser.select()) {
            File selectedDirectory = chooser.getSelectedDirectory();
            lastDirectory = selectedDirectory;
            targetDirField.setText(selectedDirectory.toString());
        }
    }

    private void updateFieldStates() {
        targetDirField.setEnabled(isCopyMode());
        browseButton.setEnabled(isCopyMode());
        sshField.setEnabled(isSshMode());
        commandField.setEnabled(isCommandMode());
    }

    public void saveState() {
        // Captures the raw, untrimmed texts and the selected button model; restoreState puts them
        // back and then re-syncs the enabled inputs.
        savedSelection = syncModeGroup.getSelection();
        savedTargetText = targetDirField.getText();
        savedSshText = sshField.getText();
        savedCommandText = commandField.getText();
    }

    public void restoreState() {
        syncModeGroup.setSelected(savedSelection, true);
        targetDirField.setText(savedTargetText);
        sshField.setText(savedSshText);
        commandField.setText(savedCommandText);
        updateFieldStates();
    }

    public void setSshEnabled(boolean enabled) {
        setEnabledUnlessNested(syncModeGroup.getButton(SSH), enabled);
    }

}
