/*
 * Lets the user pick a config sync mode with radio buttons, where the SSH, copy and command modes
 * each own an input field. The selected mode decides which field is enabled, which field
 * validateInput checks and which single target saveSettings writes next to the mode itself. Every
 * mode button event reruns updateEnabledStates. saveState and restoreState keep an in-memory
 * snapshot of the selection and all three texts, so a caller can roll back edits. The directory
 * last picked in the chooser is held in a static field and is therefore shared by all instances.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.widgets.FormTextField;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.config.SessionConfig;
import com.zendeno.launch.SyncMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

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

public class SyncTargetPanel extends JPanel implements ActionListener {
  /**
   * Static, so the chooser reopens in the last picked directory in every panel; it is seeded from
   * the directory field on the first browse.
   */
  private static File lastDirectory = null;
  private JTextField directoryField;
  private JButton browseButton;
  private JTextField sshTargetField;
  private JTextField commandField;
  private RadioButtonGroup<SyncMode> modeGroup;
  /**
   * Snapshot written by saveState and put back by restoreState; these fields stay null until
   * saveState has run.
   */
  private ButtonModel savedSelection;
  private String savedDirectory;
  private String savedSshTarget;
  private String savedCommand;

  /**
   * Layout adds the buttons and fields that createComponents made, so this order is required;
   * listeners are attached last. sshDisabled lays out the SSH option without its target field.
   */
  public SyncTargetPanel(boolean sshDisabled) {
    createComponents(sshDisabled);
    layoutComponents(sshDisabled);
    addListeners();
  }

  public void loadSettings(SessionConfig configuration) {
    // updateEnabledStates runs at the end so that field enablement matches the mode just loaded.
    modeGroup.setSelectedValue(configuration.getConfigSyncMode());
    directoryField.setText(configuration.getConfigSyncCopyTarget());
    sshTargetField.setText(configuration.getConfigSyncSshTarget());
    commandField.setText(configuration.getConfigSyncCommand());

    updateEnabledStates();
  }

  public void saveSettings(SessionConfig configuration) {
    // Only the target of the selected mode is written, so targets stored for the other modes
    // survive a mode switch; manual mode writes none. Values are trimmed, e.g. " /srv/conf " is
    // saved as "/srv/conf".
    if (isCopySelected())
      configuration.setConfigSyncCopyTarget(getTargetDirectory().getPath());
    else if (isSshSelected())
      configuration.setConfigSyncSshTarget(getSshTarget());
    else if (isCommandSelected())
      configuration.setConfigSyncCommand(getCommand());

    configuration.setConfigSyncMode(modeGroup.getSelectedValue());
  }

  private void createComponents(boolean sshDisabled) {
    directoryField = new FormTextField();
    browseButton = ButtonFactory.createBrowseButton();
    sshTargetField = new FormTextField();
    commandField = new FormTextField();

    modeGroup = new RadioButtonGroup<SyncMode>(SyncMode.values());

    // The SSH label only gets a colon if it is followed by the SSH target field
    if (!sshDisabled)
      appendColon(modeGroup.getButton(SyncMode.SSH));

    appendColon(modeGroup.getButton(SyncMode.COPY));
    appendColon(modeGroup.getButton(SyncMode.COMMAND));

    // Sets the fields' initial enabled states from whatever selection the new group starts with.
    updateEnabledStates();
  }

  private void appendColon(JRadioButton button) {
    button.setText(button.getText() + ":");
  }

  private void layoutComponents(boolean sshDisabled) {
    // The second column grows and fills for each mode's field. When SSH is disabled, its button
    // gets the same constraint as the manual button, which has no field after it.
    setLayout(new MigLayout("insets 0", "[][grow, fill]"));

    modeGroup.addButton(this, SyncMode.MANUAL, "|wrap");
    if (sshDisabled) {
      modeGroup.addButton(this, SyncMode.SSH, "|wrap");
    }
    else {
      modeGroup.addButton(this, SyncMode.SSH);
      add(sshTargetField, "wrap");
    }

    modeGroup.addButton(this, SyncMode.COPY);
    add(createDirectoryPanel(), "wrap");

    modeGroup.addButton(this, SyncMode.COMMAND);
    add(commandField, "wrap");
  }

  private void addListeners() {
    modeGroup.addActionListener(this);
    browseButton.addActionListener(this);
  }

  public boolean isCopySelected() {
    return modeGroup.isSelected(SyncMode.COPY);
  }

  public boolean isSshSelected() {
    return modeGroup.isSelected(SyncMode.SSH);
  }

  public File getTargetDirectory() {
    // Trims the text; validateInput checks for blank text before it calls exists() on this File.
    return new File(directoryField.getText().trim());
  }

  public String getSshTarget() {
    return sshTargetField.getText().trim();
  }

  public boolean isCommandSelected() {
    return modeGroup.isSelected(SyncMode.COMMAND);
  }

  public String getCommand() {
    return commandField.getText().trim();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // JPanel.setEnabled does not reach child components, so the flag is also pushed down to every
    // descendant.
    super.setEnabled(enabled);

    SwingLafUtils.setEnabledRecursively(this, enabled);
  }

  public boolean validateInput() {
    if (isCopySelected()) {
      // Copy mode needs a non-blank path that exists on disk. Each failing check shows a message,
      // focuses the offending field and returns, so a call reports at most one problem. The SSH
      // target is not checked.
      if (directoryField.getText().trim().length() == 0 || !getTargetDirectory().exists()) {
        DialogUtil.showMessage(getParent(),
            FrontendMessages.getMessage("select.valid.target.directory.alert"),
            null, 0);
        directoryField.requestFocus();
        return false;
      }
    }
    if (isCommandSelected()) {
      if (commandField.getText().trim().length() == 0) {
        DialogUtil.showMessage(getParent(),
            FrontendMessages.getMessage("enter.config.sync.command.alert"),
            null, 0);
        commandField.requestFocus();
        return false;
      }
    }
    return true;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    // A mode button only recomputes the enabled states; the browse button opens the directory
    // chooser.
    if (modeGroup.containsSource(source))
      updateEnabledStates();
    else
    if (source == browseButton)
      chooseDirectory();
  }

  private JPanel createDirectoryPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.add(directoryField, BorderLayout.CENTER);
    p.add(browseButton, BorderLayout.EAST);
    return p;
  }

  private void chooseDirectory() {
    // Only the first browse seeds the start directory from the field; after that the last chosen
    // directory wins even if the field was edited.
    if (lastDirectory == null)
      lastDirectory = new File(directoryField.getText());

    DirectoryChooser dialog = DirectoryChooser.create().parent(this);
    dialog.currentDirectory(lastDirectory);
    dialog.title(FrontendMessages.getMessage("locate.target.directory.title"));
    // Cancel changes nothing. A selection updates both the shared start directory and the field.
    if (dialog.select()) {
      lastDirectory = dialog.getSelectedDirectory();
      directoryField.setText(lastDirectory.toString());
    }
  }

  private void updateEnabledStates() {
    // Each field is enabled only while its own mode is selected, so manual mode leaves all of them
    // disabled.
    directoryField.setEnabled(isCopySelected());
    browseButton.setEnabled(isCopySelected());
    sshTargetField.setEnabled(isSshSelected());
    commandField.setEnabled(isCommandSelected());
  }

  public void saveState() {
    // Captures the raw, untrimmed texts so that restoreState puts back exactly what was typed.
    savedSelection = modeGroup.getSelection();
    savedDirectory = directoryField.getText();
    savedSshTarget = sshTargetField.getText();
    savedCommand = commandField.getText();
  }

  public void restoreState() {
    // Must follow a saveState call, since the saved values start as null; enablement is recomputed
    // after the texts are restored.
    modeGroup.setSelected(savedSelection, true);
    directoryField.setText(savedDirectory);
    sshTargetField.setText(savedSshTarget);
    commandField.setText(savedCommand);
    updateEnabledStates();
  }

  public void setSshSelectable(boolean selectable) {
    // Toggles whether the SSH option is offered; the current selection is not changed here.
    SwingLafUtils.setAvailable(modeGroup.getButton(SyncMode.SSH), selectable);
  }
}
