/*
 * Lets the user pick how a config file is synchronized: manually, by copying it to a target
 * directory, or by running a command, each a radio button in an EnumRadioGroup keyed by SyncMode.
 * The directory field with its browse button, and the command field, are each enabled only for
 * their own mode. Selection changes are routed through actionPerformed to updateEnabledState.
 * loadSettings and saveSettings move the mode, target and command between the controls and a
 * SessionConfig2, while rememberState and restoreState keep an in-memory snapshot to roll back to.
 */
package com.zendeno.frontend.session.application;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageLabel;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SyncMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConfigSyncPanel extends JPanel implements ActionListener {
    /**
     * Static, so the chooser's start directory is shared by every instance of this panel for the
     * life of the JVM; null until the first browse.
     */
    private static File lastDirectory = null;

    private JTextField targetField;
    private JButton browseButton;
    private JTextField commandField;

    private EnumRadioGroup<SyncMode> syncOptions;

    private MessageLabel noteField;
    /**
     * Snapshot filled by rememberState; all three stay null until it has been called once.
     */
    private ButtonModel savedSelection;
    private String savedTarget;
    private String savedCommand;

    public ConfigSyncPanel() {
        // initComponents must run first, because layout and listeners use the components it
        // creates.
        initComponents();
        layoutComponents();
        addListeners();
    }

    public void loadSettings(SessionConfig2 config) {
        syncOptions.selectKey(config.getConfigSyncMode());
        targetField.setText(config.getConfigSyncCopyTarget());
        commandField.setText(config.getConfigSyncCommand());

        updateEnabledState();
    }

    public void saveSettings(SessionConfig2 config) {
        // Only the value for the chosen mode is written. With MANUAL selected neither the stored
        // target nor the stored command changes, and switching modes keeps the other value in the
        // config.
        if (isDirectorySelected()) {
            config.setConfigSyncCopyTarget(getTargetFile().getPath());
        }
        else if (isCommandSelected()) {
            config.setConfigSyncCommand(getCommand());
        }

        config.setConfigSyncMode(syncOptions.getSelectedKey());
    }

    private void initComponents() {
        targetField = new JTextField();
        browseButton = ButtonUtils.createEllipsisButton();

        Dimension browsePS = browseButton.getPreferredSize();
        // The browse button is given the text field's preferred height so that both line up in one
        // row.
        browsePS.height = targetField.getPreferredSize().height;
        browseButton.setPreferredSize(browsePS);

        commandField = new JTextField();

        syncOptions = new EnumRadioGroup<SyncMode>(SyncMode.values());
        // Only COPY and COMMAND get a colon, as each is followed by its input field.
        appendColonToLabel(syncOptions.getButton(SyncMode.COPY));
        appendColonToLabel(syncOptions.getButton(SyncMode.COMMAND));

        noteField = new MessageLabel();
        noteField.setText("You can use the variable $CONFIG to reference the local config file.");

        updateEnabledState();
    }

    private void appendColonToLabel(JRadioButton button) {
        button.setText(button.getText() + ":");
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;

        // controls on left side
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        add(syncOptions.getButton(SyncMode.MANUAL), gbc);
        gbc.insets.top = 0;
        gbc.gridy++;
        add(syncOptions.getButton(SyncMode.COPY), gbc);
        gbc.gridy++;
        add(syncOptions.getButton(SyncMode.COMMAND), gbc);

        // text fields on right side
        gbc.gridy--;
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(createTargetPanel(), gbc);
        gbc.gridy++;
        add(commandField, gbc);
        gbc.gridy++;
        add(noteField, gbc);

        gbc.gridy++;
    }

    private void addListeners() {
        syncOptions.addActionListener(this);
        browseButton.addActionListener(this);

        // re-layout the note label whenever the panel is resized
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                noteField.invalidate();
                validate();
            }
        });
    }

    public boolean isDirectorySelected() {
        return syncOptions.isKeySelected(SyncMode.COPY);
    }

    public File getTargetFile() {
        return new File(targetField.getText().trim());
    }

    public boolean isCommandSelected() {
        return syncOptions.isKeySelected(SyncMode.COMMAND);
    }

    public String getCommand() {
        return commandField.getText().trim();
    }

    public boolean validateInput() {
        if (isDirectorySelected()) {
            // Existence is checked with File.exists on the trimmed text. On failure the message is
            // shown over the parent and focus moves to the offending field.
            if (targetField.getText().trim().length() == 0 || !getTargetFile().exists()) {
                FrontendUtil.showMessage(getParent(), "Please select a valid target directory.", JOptionPane.ERROR_MESSAGE);
                targetField.requestFocus();
                return false;
            }
        }
        if (isCommandSelected()) {
            if (commandField.getText().trim().length() == 0) {
                FrontendUtil.showMessage(getParent(), "Please enter a command for the config file synchronization.", JOptionPane.ERROR_MESSAGE);
                commandField.requestFocus();
                return false;
            }
        }

        return true;
    }

    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if (syncOptions.containsButton(source)) {
            updateEnabledState();
        }
        else if (source == browseButton) {
            browseForTarget();
        }
    }

    private JPanel createTargetPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(targetField, BorderLayout.CENTER);
        panel.add(browseButton, BorderLayout.EAST);

        return panel;
    }

    private void browseForTarget() {
        if (lastDirectory == null) {
            // Seeds the shared start directory from the field only on the first browse; later
            // browses reuse the directory remembered from the previous approval.
            lastDirectory = new File(targetField.getText());
        }

        JFileChooser fc = new AppFileChooser(lastDirectory);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Locate target directory");

        // The chooser is parented to the nearest enclosing window, found by walking up the
        // component tree.
        if (fc.showOpenDialog((Window) SwingUtilities.getAncestorOfClass(Window.class, this)) == JFileChooser.APPROVE_OPTION) {
            lastDirectory = fc.getCurrentDirectory();

            File target = fc.getSelectedFile();
            targetField.setText(target.toString());
        }
    }

    private void updateEnabledState() {
        targetField.setEnabled(isDirectorySelected());
        browseButton.setEnabled(isDirectorySelected());
        // With MANUAL selected, all three inputs are disabled.
        commandField.setEnabled(isCommandSelected());
    }

    public void rememberState() {
        // Text is kept untrimmed so that restoreState puts back exactly what was typed.
        savedSelection = syncOptions.getSelection();
        savedTarget = targetField.getText();
        savedCommand = commandField.getText();
    }

    public void restoreState() {
        // Relies on rememberState having run. updateEnabledState then matches the fields to the
        // restored selection.
        syncOptions.setSelected(savedSelection, true);
        targetField.setText(savedTarget);
        commandField.setText(savedCommand);

        updateEnabledState();
    }
}
