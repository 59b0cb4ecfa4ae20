/*
 * Settings panel for a remotely attached JVM. It combines a connection panel, optional start and
 * stop commands, browser URL options, a connection timeout and a button for config sync options.
 * Most controls are added into the connection panel itself so that they share its grid. Load and
 * save mirror each other field by field with two conditions: browser options are saved only for
 * REMOTE_ATTACH sessions, and sync options only after the sync dialog has been shown since the
 * last load. validateInput stops at the first failing check.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.BrowseButtonFactory;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.HyperlinkText;
import com.welneria.framework.gui.widgets.FormTextField;
import com.welneria.ui.layout.mode.LayoutMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.SessionConfig;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.types.AttachMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.tunnel.RemoteAttachPanel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ProfiledJvmSettingsPanel extends SessionSettingsPanel {
  /**
   * Names assigned with setName, public so that the components can be looked up from outside.
   */
  public static final String START_CHECKBOX_NAME = "startCheckbox";
  public static final String START_COMMAND_FIELD_NAME = "startCommandTextField";
  public static final String START_COMMAND_BUTTON_NAME = "startCommandButton";
  public static final String STOP_CHECKBOX_NAME = "stopCheckbox";
  public static final String STOP_COMMAND_FIELD_NAME = "stopCommandTextField";
  public static final String STOP_BUTTON_NAME = "stopButton";
  public static final String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";
  public static final String TIMEOUT_SPINNER_NAME = "timeoutSpinner";
  public static final String CONFIG_SYNC_BUTTON_NAME = "configSyncButton";

  private RemoteAttachPanel syncPanel;
  private JButton resetButton;
  private SpinnerNumberModel timeoutModel;
  private JSpinner timeoutSpinner;
  private JCheckBox startCheckBox;
  private JTextField startCommandField;
  private JButton startCommandButton;
  private JCheckBox stopCheckBox;
  private JTextField stopCommandField;
  private JButton stopCommandButton;
  private BrowserUrlPanel attachOptions;
  private JButton configSyncButton;
  /**
   * Start folder for the script chooser, re-derived from the current command text on each browse
   * when that text is non-blank.
   */
  private File lastScriptDirectory;
  /**
   * Created lazily on the first click of the sync button, right after an info message.
   */
  private SynchronizationPanel configSyncDialog;
  /**
   * True once the sync dialog has been shown since the last loadSettings; saveSettings reads sync
   * options from the dialog only while this is set.
   */
  private boolean configSyncShown;

  public ProfiledJvmSettingsPanel(SessionView owner) {
    super(owner);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Each browse button fills its own command field; the sync button opens the options dialog.
    if (source == startCommandButton)
      browseForCommand(startCommandField);
    else
    if (source == stopCommandButton)
      browseForCommand(stopCommandField);
    else
    if (source == configSyncButton)
      openConfigSync();
  }

  @Override
  public boolean validateInput() {
    // Checks the connection data first, then the start command, then the stop command, then the
    // browser options. A command is required only when its check box is ticked, and
    // whitespace-only text counts as empty.
    if (!syncPanel.validateInput())
      return false;

    if (startCheckBox.isSelected() && startCommandField.getText().trim().length() == 0) {
      invalidData(FrontendMessages.getMessage("enter.command.alert"), startCommandField);
      return false;
    }

    if (stopCheckBox.isSelected() && stopCommandField.getText().trim().length() == 0) {
      invalidData(FrontendMessages.getMessage("enter.stop.command.alert"), stopCommandField);
      return false;
    }

    return attachOptions.validateInput();
  }

  @Override
  public boolean saveSettings(SessionConfig configuration, boolean showAllErrors) {
    // Base settings are saved first, then the connection data and the timeout in whole seconds as
    // the spinner shows it.
    super.saveSettings(configuration, showAllErrors);

    syncPanel.saveSettings(configuration);
    configuration.setTimeout(((Number)timeoutModel.getValue()).intValue());

    configuration.setExecuteStartCommand(startCheckBox.isSelected());
    // Command texts are stored untrimmed and even when their check box is off, so a disabled
    // command is kept for later use.
    configuration.setStartCommand(startCommandField.getText());
    configuration.setExecuteStopCommand(stopCheckBox.isSelected());
    configuration.setStopCommand(stopCommandField.getText());

    // Browser options are written only for remote-attach sessions, although loadSettings always
    // loads them.
    if (configuration.getAttachMode() == AttachMode.REMOTE_ATTACH)
      attachOptions.saveSettings(configuration);

    // Skipped while the dialog has not been shown since the last load, so stored sync options are
    // replaced only after the user has opened the dialog.
    if (configSyncShown)
      configSyncDialog.getSyncOptions().saveSettings(configuration);

    return true;
  }

  @Override
  public void loadSettings(SessionConfig configuration) {
    super.loadSettings(configuration);

    syncPanel.loadSettings(configuration);
    timeoutModel.setValue(configuration.getTimeout());

    startCheckBox.setSelected(configuration.isExecuteStartCommand());
    startCommandField.setText(configuration.getStartCommand());
    stopCheckBox.setSelected(configuration.isExecuteStopCommand());
    stopCommandField.setText(configuration.getStopCommand());

    attachOptions.loadSettings(configuration);

    // Clearing the flag makes a later save use sync options only if the dialog is opened again. An
    // existing dialog is reloaded now to match the new configuration.
    configSyncShown = false;
    if (configSyncDialog != null)
      configSyncDialog.loadSettings(configuration);
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // bindEnabledAndVisible ties the command field and browse button to this check box, so the
    // panel has no toggling code of its own for them.
    startCheckBox = GuiUtils.addColonSuffix(new JCheckBox(FrontendMessages.getMessage("execute.start.command.checkbox")));
    startCheckBox.setName(START_CHECKBOX_NAME);

    startCommandField = GuiUtils.bindEnabledAndVisible(new FormTextField(), startCheckBox);
    startCommandField.setName(START_COMMAND_FIELD_NAME);

    startCommandButton = GuiUtils.bindEnabledAndVisible(BrowseButtonFactory.create(), startCheckBox);
    startCommandButton.setName(START_COMMAND_BUTTON_NAME);

    stopCheckBox = GuiUtils.addColonSuffix(new JCheckBox(FrontendMessages.getMessage("execute.stop.command.checkbox")));
    stopCheckBox.setName(STOP_CHECKBOX_NAME);

    stopCommandField = GuiUtils.bindEnabledAndVisible(new FormTextField(), stopCheckBox);
    stopCommandField.setName(STOP_COMMAND_FIELD_NAME);

    stopCommandButton = GuiUtils.bindEnabledAndVisible(BrowseButtonFactory.create(), stopCheckBox);
    stopCommandButton.setName(STOP_BUTTON_NAME);

    attachOptions = new BrowserUrlPanel(this);
    // Compact connection panel that later receives the command, browser and timeout rows as well.
    syncPanel = new RemoteAttachPanel(this, LayoutMode.COMPACT, true);

    resetButton = new JButton(FrontendMessages.getMessage("reset.default.action"));
    resetButton.setName(DEFAULT_PORT_BUTTON_NAME);

    // Minimum 0, no upper bound, steps of 10, so arrow clicks go e.g. 30, 40, 50. With a number
    // model the spinner gets a default editor, which the cast below relies on to size the text
    // field to four columns.
    timeoutModel = new SpinnerNumberModel();
    timeoutModel.setMinimum(0);
    timeoutModel.setStepSize(10);
    timeoutSpinner = new JSpinner(timeoutModel);
    timeoutSpinner.setName(TIMEOUT_SPINNER_NAME);

    ((JSpinner.DefaultEditor)timeoutSpinner.getEditor()).getTextField().setColumns(4);

    configSyncButton = new JButton(FrontendMessages.getMessage("config.synchronization.options.action"));
    configSyncButton.setName(CONFIG_SYNC_BUTTON_NAME);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("profiled.jvm.settings.title"));
    // A single growing column; the info label and the connection panel stack in it.
    setLayout(new MigLayout("insets 0", "[grow]"));

    // The "wizard" href is handled by the link listener that withHyperlinks attaches.
    HyperlinkText infoLabel = new HyperlinkText(FrontendMessages.getHtml("remote.attach.info",
        "If you have not yet prepared a JVM for profiling, it is " +
        "recommended to run an <a href=\"wizard\">integration wizard</a>. " +
        "It will create the remote session for you."));
    add(infoLabel, "spanx");
    withHyperlinks(infoLabel);
    add(infoLabel, "growx");

    // Everything below is added into syncPanel rather than this panel, so the command, browser and
    // timeout rows line up with the connection fields.
    add(syncPanel, "newline para, growx");

    addCommandRow(startCheckBox, startCommandField, startCommandButton,
                  FrontendMessages.getHtml("session.application.start.command",
                      "ZendeNo will execute this command before trying to connect to the profiled " +
                      "application. The output of that command will be displayed in a terminal window." +
                      "<p>When activated, ZendeNo has full control over the life cycle of the profiled " +
                      "application. If the terminal window is closed, the stop button is clicked " +
                      "or ZendeNo is exited, the process will be killed.</p>" +
                      "<p>Many application server integration wizards set the start command to " +
                      "a modified start script that loads the profiling agent.</p>"));
    addCommandRow(stopCheckBox, stopCommandField, stopCommandButton,
                  FrontendMessages.getHtml("session.application.stop.command",
                      "ZendeNo will execute this command when disconnecting from the profiled " +
                      "application. This happens. when the terminal window is closed, the stop button " +
                      "is clicked or ZendeNo is exited." +
                      "<p>Many application server integration wizards set stop commands.</p>"));

    // The browser check box starts a row; the URL field grows and shares a split cell with the URL
    // panel.
    syncPanel.add(attachOptions.getBrowserCheckBox(), "newline");
    syncPanel.add(attachOptions.getUrlField(), "growx, split");
    syncPanel.add(attachOptions.getUrlPanel());

    // The timeout label starts a row; the spinner, the unit label and the sync button share the
    // next cell, with the button pushed to the far edge.
    syncPanel.add(new JLabel(FrontendMessages.getMessage("connection.timeout.label")), "newline");
    syncPanel.add(timeoutSpinner, "split");
    syncPanel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")), "gapleft unrel");
    syncPanel.add(configSyncButton, "gapleft push");
  }

  /**
   * Puts the check box on a new row, then the field row and its hint in one split cell.
   */
  private void addCommandRow(JCheckBox checkBox, JTextField commandField, JButton browseButton,
                             String html) {
    syncPanel.add(checkBox, "newline");
    JPanel panel = createFieldRow(commandField, browseButton);
    syncPanel.add(panel, "growx, split");

    // The hint receives the field and browse button as its related components and is bound to the
    // check box like them.
    HintLabel hintLabel = new HintLabel(html, new JComponent[]{commandField, browseButton});
    syncPanel.add(GuiUtils.bindEnabledAndVisible(hintLabel, checkBox));
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    resetButton.addActionListener(this);

    startCheckBox.addActionListener(this);
    startCommandButton.addActionListener(this);

    stopCheckBox.addActionListener(this);
    stopCommandButton.addActionListener(this);

    configSyncButton.addActionListener(this);
  }

  private void browseForCommand(JTextField field) {
    // Derives the chooser folder from the text up to the first space, with quotes replaced by
    // spaces and then trimmed. E.g. "/opt/app/bin/start.sh -debug" gives /opt/app/bin/start.sh and
    // thus /opt/app/bin. A bare name such as start.sh has no parent, which leaves the folder null.
    String command = field.getText().trim();
    if (command.length() > 0) {
      if (command.indexOf(' ') > -1)
        command = command.substring(0, command.indexOf(' '));
      command = command.replace('"', ' ').trim();

      lastScriptDirectory = new File(command).getParentFile();
    }

    FileChooser dialog = FileChooser.create().parent(getOwnerWindow());
    dialog.currentDirectory(lastScriptDirectory);
    dialog.title(FrontendMessages.getMessage("choose.script.or.executable.title"));
    if (dialog.select()) {
      // A path containing a space is wrapped in double quotes so the command text keeps it as one
      // token, e.g. C:\Program Files\run.bat becomes "C:\Program Files\run.bat".
      command = dialog.getSelectedFile().getPath();
      if (command.indexOf(' ') > -1)
        command = '"' + command + '"';
      field.setText(command);
    }
  }

  private void openConfigSync() {
    SettingsHost host = getHost();

    // On the first click only, a note about when synchronization is unnecessary is shown before
    // the dialog is created; later clicks reuse the dialog.
    if (configSyncDialog == null) {
      DialogUtil.showMessage(this,
                             FrontendMessages.getMessage("config.synchronization.not.required.alert"),
                             FrontendMessages.getText("config.synchronization.not.required.message",
                                          "Note: Config synchronization is not required for Oracle 1.6 JVMs or higher\n" +
                                          "if you select the \"Startup immediately\" option in the integration wizard\n" +
                                          "(corresponding to the \"nowait\" command line option).\n\n" +
                                          "In that case, the profiling settings are transmitted to the profiled JVM\n" +
                                          "when you connect with the ZendeNo GUI."), 1,
                             Feature.CONFIG_SYNC_WARNING);
      configSyncDialog = new SynchronizationPanel(getOwnerWindow());
    }

    SessionConfig configuration = host.getSessionConf();
    // The dialog is loaded from the host's session configuration only on its first showing after
    // loadSettings, so edits from an earlier opening survive reopening.
    if (!configSyncShown)
      configSyncDialog.loadSettings(configuration);
    // Connection data is copied in on every opening so that the dialog sees connection fields
    // edited since the last time.
    configSyncDialog.getSyncOptions().setConnectionData(syncPanel.getConnectionData());
    configSyncDialog.setVisible(true);
    // Marks the options as seen, so saveSettings will read them from the dialog.
    configSyncShown = true;
  }
}
