/*
 * Edits the connection settings of a remote session: host and port, a timeout in seconds, optional
 * start and stop commands, and configuration synchronization. createComponents builds the
 * components, layoutComponents arranges them and addListeners sends their events to
 * actionPerformed, each after the superclass version. loadSettings fills the form from a
 * SessionConfig2 and resets the sync-dialog state, and validateInput checks the form. saveSettings
 * writes the form back and relies on validation having passed, because it parses the port again. A
 * ConfigSync object and a lazily created ConfigDialog hold the synchronization settings, and
 * syncDialogOpened decides whether the dialog's editor is saved too.
 */
package com.zendeno.frontend.session.application;

import com.app.ui.ButtonUtils;
import com.app.base.ui.Context;
import com.app.base.ui.PortField;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class RemoteSettingsPanel extends SessionSettingsPanel {
  private JTextField hostField;
  private PortField portField;
  private JButton defaultPortButton;
  private SpinnerNumberModel timeoutModel;
  private JSpinner timeoutSpinner;
  private JCheckBox startCheckBox;
  private JTextField startCommandField;
  private JButton startBrowseButton;
  private JCheckBox stopCheckBox;
  private JTextField stopCommandField;
  private JButton stopBrowseButton;
  /**
   * Provides the label and control for the command panel, the validity check at the end of
   * validateInput, and the load and apply steps for SessionConfig2.
   */
  private ConfigSync configSync;
  private JButton syncOptionsButton;
  /**
   * Passed to the file chooser's constructor and updated after each approved choice.
   */
  private File lastDirectory;
  private JLabel hostLabel;
  private JLabel timeoutLabel;
  /**
   * Kept across calls, so when the command field is empty the chooser opens where the previous
   * browse started.
   */
  private File scriptDirectory;
  /**
   * Created on first use by openSyncOptions and reused after that.
   */
  private ConfigDialog configDialog;
  /**
   * True once the sync dialog has been shown since the last loadSettings; only then does
   * saveSettings copy the dialog editor's values into the config.
   */
  private boolean syncDialogOpened;

  public RemoteSettingsPanel(GeneralSettingsPanel owner) {
    super(owner);
  }

  /**
   * Both checkboxes go to updateCommandFields, which reads both of them, so toggling either one
   * refreshes the enabled state of both command rows.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == defaultPortButton) {
      resetPort();
    }
    else if (source == startCheckBox) {
      updateCommandFields();
    }
    else if (source == startBrowseButton) {
      browseForCommand(startCommandField);
    }
    else if (source == stopCheckBox) {
      updateCommandFields();
    }
    else if (source == stopBrowseButton) {
      browseForCommand(stopCommandField);
    }
    else if (source == syncOptionsButton) {
      openSyncOptions();
    }
  }

  public boolean validateInput() {
    if (hostField.getText().trim().length() == 0) {
      owner.showError("Please enter the remote host", hostField);
      return false;
    }
    // The port must parse as an int between 1 and 65535: for example 70000 fails the range check
    // and abc fails parsing, and each case shows its own message.
    try {
      int port = Integer.parseInt(portField.getText());
      if (port < 1 || port > 65535) {
        owner.showError("Please enter a value between 1 and 65535 for the\nprofiling port of the remote host", portField);
        return false;
      }
    }
    catch (NumberFormatException ex) {
      owner.showError("Please enter a numerical value for the\nprofiling port of the remote host", portField);
      return false;
    }
    // A command is required only when its checkbox is ticked; a blank field with the box cleared
    // passes.
    if (startCheckBox.isSelected() && startCommandField.getText().trim().length() == 0) {
      owner.showError("Please enter a start command", startCommandField);
      return false;
    }
    if (stopCheckBox.isSelected() && stopCommandField.getText().trim().length() == 0) {
      owner.showError("Please enter a stop command", stopCommandField);
      return false;
    }
    // All local checks have passed, so the result is whatever ConfigSync reports for its part.
    return configSync.isValid();
  }

  public boolean saveSettings(com.zendeno.frontend.classpath.SessionConfig2 sessionConfig2, boolean check) {
    super.saveSettings(sessionConfig2, check);
    sessionConfig2.setHost(hostField.getText());
    // Integer.parseInt throws NumberFormatException on non-numeric text, so this relies on
    // validateInput having accepted the port first.
    sessionConfig2.setPort(Integer.parseInt(portField.getText()));
    sessionConfig2.setTimeout(((Number) timeoutModel.getValue()).intValue());
    sessionConfig2.setStartCommandEnabled(startCheckBox.isSelected());
    sessionConfig2.setStartCommand(startCommandField.getText());
    sessionConfig2.setStopCommandEnabled(stopCheckBox.isSelected());
    sessionConfig2.setStopCommand(stopCommandField.getText());
    // ConfigSync settings are applied only when the config's session type is REMOTE.
    if (sessionConfig2.getSessionType() == SessionType.REMOTE) {
      configSync.applyTo(sessionConfig2);
    }
    // Skipped unless the dialog was opened since the last load, so an editor the user never saw
    // does not write into the config.
    if (syncDialogOpened) {
      configDialog.getEditor().saveTo(sessionConfig2);
    }
    return true;
  }

  public void loadSettings(com.zendeno.frontend.classpath.SessionConfig2 sessionConfig2) {
    super.loadSettings(sessionConfig2);
    hostField.setText(sessionConfig2.getHost());
    portField.setText(String.valueOf(sessionConfig2.getPort()));
    // _Integer.valueOf boxes the stored timeout for the spinner model.
    timeoutModel.setValue(_Integer.valueOf(sessionConfig2.getTimeout()));
    startCheckBox.setSelected(sessionConfig2.isStartCommandEnabled());
    startCommandField.setText(sessionConfig2.getStartCommand());
    stopCheckBox.setSelected(sessionConfig2.isStopCommandEnabled());
    stopCommandField.setText(sessionConfig2.getStopCommand());
    configSync.loadFrom(sessionConfig2);
    // Reset so that saving without reopening the dialog leaves the editor's values out. An
    // existing dialog is still reloaded, so it shows this config if it is opened again.
    syncDialogOpened = false;
    if (configDialog != null) configDialog.getEditor().loadFrom(sessionConfig2);
    // setSelected does not fire action events, so the enabled state of the command fields is
    // refreshed here to match the loaded checkboxes.
    updateCommandFields();
  }

  protected void createComponents() {
    super.createComponents();
    startCheckBox = new JCheckBox("Start command:");
    // The command fields start with a single space, which validateInput treats as empty after
    // trimming.
    startCommandField = new JTextField(" ");
    startBrowseButton = ButtonUtils.createEllipsisButton();
    stopCheckBox = new JCheckBox("Stop command:");
    stopCommandField = new JTextField(" ");
    stopBrowseButton = ButtonUtils.createEllipsisButton();
    configSync = new ConfigSync(owner);
    hostField = new JTextField();
    portField = new PortField(6);
    defaultPortButton = new JButton("Default");
    // Timeout spinner with no maximum, a minimum of 0 and a step of 10, so from the default value
    // of 0 the arrows go 0, 10, 20.
    timeoutModel = new SpinnerNumberModel();
    timeoutModel.setMinimum(_Integer.valueOf(0));
    timeoutModel.setStepSize(_Integer.valueOf(10));
    timeoutSpinner = new JSpinner(timeoutModel);
    ((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);
    syncOptionsButton = new JButton("Config Synchronization Options");
  }

  protected void layoutComponents() {
    super.layoutComponents();

    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createTitledBorder("Remote Settings"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    // RELATIVE puts each added component in the row below the previous one, so the host, timeout
    // and command panels stack in column 0.
    gbc.gridy = GridBagConstraints.RELATIVE;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    add(createHostPanel(), gbc);
    add(createTimeoutPanel(), gbc);
    add(createCommandPanel(), gbc);
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets.top = 5;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    add(syncOptionsButton, gbc);
    gbc.insets.top = 0;
    gbc.gridy++;
    // Both labels must already exist, and createHostPanel and createTimeoutPanel assign them
    // above. Giving the host label the timeout label's size lines up the host field with the
    // spinner even though they sit in separate panels.
    hostLabel.setPreferredSize(timeoutLabel.getPreferredSize());
    gbc.weighty = 1;
    gbc.weightx = 1;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.fill = GridBagConstraints.BOTH;
    add(new JPanel(), gbc);
  }

  private JPanel createHostPanel() {
    JPanel hostPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 3, 0, 3);
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    hostPanel.add(hostLabel = new JLabel("Host:"), gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    hostPanel.add(hostField, gbc);
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    hostPanel.add(new JLabel("Port:"), gbc);
    gbc.gridx++;
    hostPanel.add(portField, gbc);
    gbc.gridx++;
    hostPanel.add(defaultPortButton, gbc);
    return hostPanel;
  }

  private JPanel createTimeoutPanel() {
    JPanel timeoutPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 3, 5, 3);
    timeoutPanel.add(timeoutLabel = new JLabel("Timeout:"), gbc);
    gbc.gridx++;
    timeoutPanel.add(timeoutSpinner, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    timeoutPanel.add(new JLabel(" seconds"), gbc);
    return timeoutPanel;
  }

  /**
   * Three rows share two columns: a checkbox or label on the left with weight 0, and a field that
   * stretches horizontally on the right. The third row holds ConfigSync's label and control.
   */
  private JPanel createCommandPanel() {
    JPanel commandPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 3, 3, 3);

    gbc.gridwidth = 1;
    gbc.insets.bottom = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    commandPanel.add(startCheckBox, gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    commandPanel.add(createFieldWithButton(startCommandField, startBrowseButton), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    commandPanel.add(stopCheckBox, gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    commandPanel.add(createFieldWithButton(stopCommandField, stopBrowseButton), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    commandPanel.add(configSync.getLabel(), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    commandPanel.add(configSync.getControl(), gbc);

    return commandPanel;
  }

  protected void addListeners() {
    super.addListeners();
    defaultPortButton.addActionListener(this);
    startCheckBox.addActionListener(this);
    startBrowseButton.addActionListener(this);
    stopCheckBox.addActionListener(this);
    stopBrowseButton.addActionListener(this);
    syncOptionsButton.addActionListener(this);
  }

  private void resetPort() {
    // Puts 8849 in the port field; the value reaches the config only when the settings are saved.
    portField.setText(String.valueOf(8849));
  }

  private void browseForCommand(JTextField commandField) {
    JFileChooser chooser = new Context(lastDirectory);
    chooser.setDialogTitle("Choose script or executable");

    // Example: the text /opt/app/start.sh -v is cut at the first space to /opt/app/start.sh,
    // quotes are turned into spaces and trimmed away, and the parent /opt/app becomes the start
    // directory. A name with no parent, such as run.sh, gives null.
    String commandName = commandField.getText().trim();
    if (commandName.length() > 0) {
      // start in the directory of the executable, ignoring arguments and quotes
      if (commandName.indexOf(' ') > -1) {
        commandName = commandName.substring(0, commandName.indexOf(' '));
      }

      commandName = commandName.replace('"', ' ').trim();

      scriptDirectory = new File(commandName).getParentFile();
    }

    // This replaces whatever directory the chooser was built with. JFileChooser falls back to the
    // user's default directory when given null.
    chooser.setCurrentDirectory(scriptDirectory);

    if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
      lastDirectory = chooser.getCurrentDirectory();
      String commandString = chooser.getSelectedFile().getPath();
      // Paths that contain a space are wrapped in quotes, so /opt/my app/run.sh is stored as
      // "/opt/my app/run.sh".
      if (commandString.indexOf(' ') > -1) commandString = "\"" + commandString + "\"";
      commandField.setText(commandString);
    }
  }

  /**
   * Each command field and its browse button are enabled only while their checkbox is ticked.
   */
  private void updateCommandFields() {
    boolean start = startCheckBox.isSelected();
    startCommandField.setEnabled(start);
    startBrowseButton.setEnabled(start);
    boolean stop = stopCheckBox.isSelected();
    stopCommandField.setEnabled(stop);
    stopBrowseButton.setEnabled(stop);
  }

  /**
   * The dialog is created and loaded from the application panel's selection only the first time.
   * Later opens reuse it, and loadSettings reloads its editor. Marking it as opened makes the next
   * saveSettings include the editor's values.
   */
  private void openSyncOptions() {
    ApplicationSettingsPanel applicationPanel = owner.getOwner2();
    if (configDialog == null) {
      configDialog = new ConfigDialog(owner.getComponent());
      configDialog.getEditor().loadFrom(applicationPanel.getSelection());
    }
    configDialog.setVisible(true);
    syncDialogOpened = true;
  }
}
