/*
 * Swing panel that edits how a session's configuration is synchronized. A radio group picks a
 * SyncMode, and only the field that belongs to the chosen mode is enabled: the SSH path, the copy
 * target directory with its browse button, or the command. loadSettings and saveSettings move
 * values between these widgets and a SessionConfig. validateInput checks the chosen mode before a
 * save. saveState and restoreState keep a snapshot of the widget contents to roll back to. The
 * panel listens to its own mode buttons and browse button, and each mode change reruns
 * updateEnabledState.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoTextField;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.TunnelSettings;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.launch.SyncMode;
import com.zendeno.settings.SessionConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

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

public class ConfigSyncPanel extends JPanel implements ActionListener {
    private JTextField targetDirField;
    private JButton browseButton;
    private JTextField sshPathField;
    private JTextField commandField;
    private RadioButtonGroup<SyncMode> modeGroup;
    /**
     * Snapshot fields, written by saveState and read back by restoreState.
     */
    private ButtonModel savedSelection;
    private String savedTargetDirectory;
    private String savedSshPath;
    private String savedCommand;

    /**
     * The order matters: the components must exist before initLayout places them and addListeners
     * attaches to them.
     */
    public ConfigSyncPanel(boolean reverseSync) {
        initComponents(reverseSync);
        initLayout(reverseSync);
        addListeners();
    }

    public void loadSettings(SessionConfig sessionConfig) {
        modeGroup.setSelectedValue(sessionConfig.getConfigSyncMode());
        targetDirField.setText(sessionConfig.getConfigSyncCopyTarget());
        sshPathField.setText(sessionConfig.getConfigSyncSshTarget());
        commandField.setText(sessionConfig.getConfigSyncCommand());
        // Refreshes the enabled fields so they match the mode just loaded.
        updateEnabledState();
    }

    public void saveSettings(SessionConfig sessionConfig) {
        // Only the field of the selected mode is written, and the other targets keep what the
        // config already held. For example, choosing COMMAND leaves the stored copy target
        // untouched, and a later loadSettings shows it again.
        if (isCopySelected()) {
            sessionConfig.setConfigSyncCopyTarget(getTargetDirectory().getPath());
        } else if (isSshSelected()) {
            sessionConfig.setConfigSyncSshTarget(getSshPath());
        } else if (isCommandSelected()) {
            sessionConfig.setConfigSyncCommand(getCommand());
        }

        sessionConfig.setConfigSyncMode(modeGroup.getSelectedValue());
    }

    private void initComponents(boolean reverseSync) {
        targetDirField = new UndoTextField();
        browseButton = ButtonFactory.createBrowseButton();
        sshPathField = new UndoTextField();
        commandField = new UndoTextField();
        modeGroup = new RadioButtonGroup<SyncMode>(SyncMode.values());

        // With reverseSync the SSH option has no path field beside it, so its label gets no
        // trailing colon.
        if (!reverseSync) {
            appendColon(modeGroup.getButton(SyncMode.SSH));
        }

        appendColon(modeGroup.getButton(SyncMode.COPY));
        appendColon(modeGroup.getButton(SyncMode.COMMAND));

        // Sets the fields enabled or disabled to match whatever mode the new group selects first,
        // before any event arrives.
        updateEnabledState();
    }

    private void appendColon(JRadioButton button) {
        button.setText(button.getText() + ":");
    }

    private void initLayout(boolean reverseSync) {
        // Two columns: the radio button goes in the first, and its field goes in the growing
        // second column. MANUAL, and SSH in reverse mode, have no field and end their row at once.
        setLayout(new MigLayout("insets 0", "[][grow, fill]"));
        modeGroup.addTo(this, SyncMode.MANUAL, "|wrap");

        if (reverseSync) {
            modeGroup.addTo(this, SyncMode.SSH, "|wrap");
        } else {
            modeGroup.addTo(this, SyncMode.SSH);
            add(sshPathField, "wrap");
        }

        modeGroup.addTo(this, SyncMode.COPY);
        add(createTargetPanel(), "wrap");

        modeGroup.addTo(this, SyncMode.COMMAND);
        add(commandField, "wrap");
    }

    private void addListeners() {
        modeGroup.addActionListenerToAll(this);
        browseButton.addActionListener(this);
    }

    public boolean isCopySelected() {
        return modeGroup.isSelected(SyncMode.COPY);
    }

    public boolean isSshSelected() {
        return modeGroup.isSelected(SyncMode.SSH);
    }

    public File getTargetDirectory() {
        return new File(targetDirField.getText().trim());
    }

    public String getSshPath() {
        return sshPathField.getText().trim();
    }

    public boolean isCommandSelected() {
        return modeGroup.isSelected(SyncMode.COMMAND);
    }

    public String getCommand() {
        return commandField.getText().trim();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled changes only the panel itself. The recursive call carries the state
        // down to every field and button inside it.
        SwingLafUtils.setEnabledRecursively(this, enabled);
    }

    public boolean validateInput() {
        // Copy mode needs a non-blank path that exists on disk. The alert is shown and the field
        // gets focus, so the user lands on the bad input.
        if (isCopySelected() && (targetDirField.getText().trim().length() == 0 || !getTargetDirectory().exists())) {
            DialogUtil.showMessage(getParent(), FrontendMessages.getMessage("select.valid.target.directory.alert"), null, 0);
            targetDirField.requestFocus();
            return false;
        }

        // Command mode needs non-blank text. The SSH path is not checked here.
        if (isCommandSelected() && commandField.getText().trim().length() == 0) {
            DialogUtil.showMessage(getParent(), FrontendMessages.getMessage("enter.config.sync.command.alert"), null, 0);
            commandField.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // A mode button only refreshes which fields are enabled; the browse button opens the
        // directory chooser.
        if (modeGroup.containsButton(source)) {
            updateEnabledState();
        } else if (source == browseButton) {
            chooseDirectory();
        }
    }

    private JPanel createTargetPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(targetDirField, BorderLayout.CENTER);
        panel.add(browseButton, BorderLayout.EAST);

        return panel;
    }

    private void chooseDirectory() {
        // lastDirectory is static. Only the first chooser opened in the process starts from this
        // panel's field text; later ones start from the last directory chosen in any panel.
        if (lastDirectory == null) {
            lastDirectory = new File(targetDirField.getText());
        }

        DirectoryChooser chooser = DirectoryChooser.create().parent(this).currentDirectory(lastDirectory).title(FrontendMessages.getMessage(
                "locate.target.directory.title"));

        if (chooser.select()) {
            File selectedDirectory = chooser.getSelectedDirectory();
            lastDirectory = selectedDirectory;
            targetDirField.setText(selectedDirectory.toString());
        }
    }

    private void updateEnabledState() {
        targetDirField.setEnabled(isCopySelected());
        browseButton.setEnabled(isCopySelected());
        sshPathField.setEnabled(isSshSelected());
        commandField.setEnabled(isCommandSelected());
    }

    public void saveState() {
        // Captures the mode and the raw, untrimmed text of each field.
        savedSelection = modeGroup.getSelection();
        savedTargetDirectory = targetDirField.getText();
        savedSshPath = sshPathField.getText();
        savedCommand = commandField.getText();
    }

    public void restoreState() {
        // Puts the saved selection back, then refreshes the enabled fields, because the restored
        // mode may differ from the current one.
        modeGroup.setSelected(savedSelection, true);
        targetDirField.setText(savedTargetDirectory);
        sshPathField.setText(savedSshPath);
        commandField.setText(savedCommand);
        updateEnabledState();
    }

    public void setSshEnabled(boolean enabled) {
        // Passes the flag to SwingLafUtils.setAvailable for the SSH radio button only; the SSH
        // path field's enabling still follows the selected mode.
        SwingLafUtils.setAvailable(modeGroup.getButton(SyncMode.SSH), enabled);
    }

    /**
     * Copying with SSH is offered only while the session connects through an SSH tunnel.
     */
    public void applyConnectionSettings(TunnelSettings connectionSettings) {
        setSshEnabled(connectionSettings.getRemoteType() == RemoteType.SSH);
    }

    // Shared by all instances so the chooser reopens at the last chosen directory
    private static File lastDirectory = null;
}
