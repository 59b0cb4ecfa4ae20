/*
 * Lets the user choose how configuration is synchronized (manual, SSH, copy into a directory, or a
 * command) and holds the text for each mode. Only the inputs of the selected mode are enabled;
 * updateEnabledState applies this after construction, loads, restores and radio changes.
 * loadFromSession and saveToSession move values between SessionConfig2 and the fields,
 * validateInput checks the copy and command modes, and saveState and restoreState keep a snapshot
 * that a dialog can revert to.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.Dialogs;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.BasePanel;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.frontend.AlertDialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.ConfigSyncMode;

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

public class SyncActionPanel extends JPanel implements ActionListener {
    /**
     * Static, so every instance shares it; the browse dialog starts here.
     */
    private static File lastDirectory = null;

    private JTextField directoryField;
    private JButton browseButton;
    private JTextField sshField;
    private JTextField commandField;
    private EnumRadioButtonGroup<ConfigSyncMode> modeGroup;
    private ButtonModel savedSelection;
    private String savedDirectory;
    private String savedSshText;
    private String savedCommand;

    /**
     * With sshAvailable true the SSH radio button stands alone on its row; with false it gets a
     * colon and sshField follows it.
     */
    public SyncActionPanel(boolean sshAvailable) {
        createFields(sshAvailable);
        layoutPanel(sshAvailable);
        addListeners();
    }

    public void loadFromSession(SessionConfig2 conf) {
        modeGroup.setSelected(conf.getSyncMode());
        directoryField.setText(conf.getSyncDirectory());
        sshField.setText(conf.getSyncSsh());
        commandField.setText(conf.getSyncCommand());
        updateEnabledState();
    }

    public void saveToSession(SessionConfig2 conf) {
        // Only the value of the selected mode is written; the other modes keep their stored
        // values, and MANUAL writes no value at all.
        if (isCopyMode()) {
            // The directory is trimmed by getTargetDirectory, e.g. " /tmp/out " is stored as
            // "/tmp/out".
            conf.setSyncDirectory(getTargetDirectory().getPath());
        } else if (isSshMode()) {
            conf.setSyncSsh(getSshValue());
        } else if (isCommandMode()) {
            conf.setSyncCommand(getCommand());
        }

        conf.setSyncMode(modeGroup.getSelected());
    }

    private void createFields(boolean sshAvailable) {
        directoryField = new BasePanel();
        browseButton = Dialogs.createSquareButton();
        sshField = new BasePanel();
        commandField = new BasePanel();

        modeGroup = new EnumRadioButtonGroup<>(ConfigSyncMode.values());
        if (!sshAvailable) {
            appendColon(modeGroup.getButton(ConfigSyncMode.SSH));
        }
        appendColon(modeGroup.getButton(ConfigSyncMode.COPY));
        appendColon(modeGroup.getButton(ConfigSyncMode.COMMAND));
        // Sets the initial enabled state of the inputs from the initial selection.
        updateEnabledState();
    }

    private void appendColon(JRadioButton button) {
        button.setText(button.getText() + ':');
    }

    private void layoutPanel(boolean sshAvailable) {
        setLayout(new MigLayout("insets 0", "[][grow, fill]"));
        modeGroup.addButton(this, ConfigSyncMode.MANUAL, "|wrap");
        if (sshAvailable) {
            modeGroup.addButton(this, ConfigSyncMode.SSH, "|wrap");
        } else {
            modeGroup.addButton(this, ConfigSyncMode.SSH);
            add(sshField, "wrap");
        }
        modeGroup.addButton(this, ConfigSyncMode.COPY);
        add(createDirectoryRow(), "wrap");
        modeGroup.addButton(this, ConfigSyncMode.COMMAND);
        add(commandField, "wrap");
    }

    private void addListeners() {
        modeGroup.addActionListener(this);
        browseButton.addActionListener(this);
    }

    public boolean isCopyMode() {
        return modeGroup.isSelected(ConfigSyncMode.COPY);
    }

    public boolean isSshMode() {
        return modeGroup.isSelected(ConfigSyncMode.SSH);
    }

    public File getTargetDirectory() {
        // Trimmed text as a File; blank text gives a File with an empty path.
        return new File(directoryField.getText().trim());
    }

    public String getSshValue() {
        return sshField.getText().trim();
    }

    public boolean isCommandMode() {
        return modeGroup.isSelected(ConfigSyncMode.COMMAND);
    }

    public String getCommand() {
        return commandField.getText().trim();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Swing's setEnabled does not cascade to children, so the descendants are set explicitly.
        SwingLafUtils.setDescendantsEnabled(this, enabled);
    }

    public boolean validateInput() {
        // Copy mode needs a non-blank directory that exists; blank text fails on the length check
        // before the File is looked up.
        if (isCopyMode() && (directoryField.getText().trim().length() == 0 || !getTargetDirectory().exists())) {
            AlertDialogs.showMessage(getParent(), FrontendMessages.getMessage("select.valid.target.directory.alert"), null, 0);
            directoryField.requestFocus();
            return false;
        }
        // Command mode needs a non-blank command; SSH and manual modes are not checked here.
        if (isCommandMode() && commandField.getText().trim().length() == 0) {
            AlertDialogs.showMessage(getParent(), FrontendMessages.getMessage("enter.config.sync.command.alert"), null, 0);
            commandField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (modeGroup.contains(source)) {
            updateEnabledState();
        } else if (source == browseButton) {
            chooseDirectory();
        }
    }

    private JPanel createDirectoryRow() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(directoryField, BorderLayout.CENTER);
        panel.add(browseButton, BorderLayout.EAST);
        return panel;
    }

    private void chooseDirectory() {
        // The field text seeds lastDirectory only on the first browse; later dialogs start in the
        // last chosen directory.
        if (lastDirectory == null) {
            lastDirectory = new File(directoryField.getText());
        }
        DirectoryChooser directoryChooser = DirectoryChooser.create()
                .parent(this)
                .currentDirectory(lastDirectory)
                .title(FrontendMessages.getMessage("locate.target.directory.title"));
        // The field and lastDirectory change only when select returns true.
        if (directoryChooser.select()) {
            File selectedDirectory = directoryChooser.getSelectedDirectory();
            lastDirectory = selectedDirectory;
            directoryField.setText(selectedDirectory.toString());
        }
    }

    private void updateEnabledState() {
        directoryField.setEnabled(isCopyMode());
        browseButton.setEnabled(isCopyMode());
        sshField.setEnabled(isSshMode());
        commandField.setEnabled(isCommandMode());
    }

    public void saveState() {
        // Keeps the selected ButtonModel and the untrimmed field texts.
        savedSelection = modeGroup.getSelection();
        savedDirectory = directoryField.getText();
        savedSshText = sshField.getText();
        savedCommand = commandField.getText();
    }

    public void restoreState() {
        // Expects a prior saveState; the saved selection is reapplied with the second argument
        // true, then enabled states are refreshed.
        modeGroup.setSelected(savedSelection, true);
        directoryField.setText(savedDirectory);
        sshField.setText(savedSshText);
        commandField.setText(savedCommand);
        updateEnabledState();
    }

    public void setSshAvailable(boolean sshAvailable) {
        // Toggles only the SSH radio button, respecting disabled ancestors.
        SwingUtils.setEnabledRespectingDisabledAncestors(modeGroup.getButton(ConfigSyncMode.SSH), sshAvailable);
    }
}
