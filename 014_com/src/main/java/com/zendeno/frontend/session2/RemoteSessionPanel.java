/*
 * Edits a remote session. It covers the connection settings from a RemoteConnectionPanel, optional
 * start and stop commands with browse buttons, a browser launch option, a connection timeout and
 * config synchronization options. loadSettings and saveSettings move values between the
 * SessionConfig and these components. validateInput checks the connection panel, then the enabled
 * command fields, then the browser URL. Most controls are placed inside the connection panel
 * rather than on this panel. The sync dialog is created on first use, and its settings are only
 * written back once it has been opened since the last load, which syncDirty tracks.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.remote.RemoteConnectionPanel;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.MessageFlag;
import com.zendeno.launch.SessionType;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class RemoteSessionPanel extends SessionTypeEditor {
  /**
   * These names are assigned to the matching components in createComponents, so the components can
   * be found by name.
   */
  public static final String START_CHECKBOX_NAME="startCheckbox";
  public static final String START_COMMAND_FIELD_NAME="startCommandTextField";
  public static final String START_COMMAND_BUTTON_NAME="startCommandButton";

  public static final String STOP_CHECKBOX_NAME="stopCheckbox";
  public static final String STOP_COMMAND_FIELD_NAME="stopCommandTextField";
  public static final String STOP_BUTTON_NAME="stopButton";

  public static final String DEFAULT_PORT_BUTTON_NAME="defaultPortButton";
  public static final String TIMEOUT_SPINNER_NAME="timeoutSpinner";

  public static final String CONFIG_SYNC_BUTTON_NAME="configSyncButton";

  /**
   * Holds the connection fields. After layoutComponents it also holds the command rows, browser
   * option, timeout spinner and sync button.
   */
  private RemoteConnectionPanel syncPanel;
  private JButton defaultPortButton;
  private SpinnerNumberModel timeoutModel;
  private JSpinner timeoutSpinner;
  private JCheckBox startCheckBox;
  private JTextField startCommandField;
  private JButton startCommandButton;
  private JCheckBox stopCheckBox;
  private JTextField stopCommandField;
  private JButton stopCommandButton;
  private BrowserOptions remoteAttachPanel;
  private JButton syncOptionsButton;
  /**
   * Directory the file chooser opens in. It is recomputed from the command text before each browse
   * and keeps its previous value when that text is blank.
   */
  private File scriptDirectory;
  /**
   * Created lazily by showSyncDialog.
   */
  private ConfigSyncDialog syncDialog;
  /**
   * True once the sync dialog has been shown since the last loadSettings. It controls both whether
   * the dialog is reloaded and whether its settings are saved.
   */
  private boolean syncDirty;

  public RemoteSessionPanel(SessionEditor parent) {
    super(parent);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // One listener serves several buttons, so the action is chosen by comparing the event source
    // with each button.
    Object source=event.getSource();
    if (source==startCommandButton) {
      browseForCommand(startCommandField);
    } else if (source==stopCommandButton) {
      browseForCommand(stopCommandField);
    } else if (source==syncOptionsButton) {
      showSyncDialog();
    }
  }

  @Override
  public boolean validateInput() {
    // The checks return at the first failure, so at most one error is shown per validation.
    if (!syncPanel.validateInput()) return false;

    if (startCheckBox.isSelected()) {
      // Whitespace-only text counts as empty. A command is only required when its check box is
      // ticked.
      if (startCommandField.getText().trim().length()==0) {
        showError("Please enter a start command", startCommandField);
        return false;
      }
    }

    if (stopCheckBox.isSelected()) {
      if (stopCommandField.getText().trim().length()==0) {
        showError("Please enter a stop command", stopCommandField);
        return false;
      }
    }

    // The browser URL check is last, and its result decides the outcome once everything before it
    // has passed.
    return remoteAttachPanel.validateUrl();
  }

  @Override
  public boolean saveSettings(SessionConfig sessionConf, boolean finalSave) {
    super.saveSettings(sessionConf, finalSave);

    syncPanel.saveSettings(sessionConf);

    // The spinner value is read as a Number and converted to int.
    sessionConf.setTimeout(((Number)timeoutModel.getValue()).intValue());

    sessionConf.setExecuteStartCommand(startCheckBox.isSelected());
    // The command texts are saved even when their boxes are unticked, so a command survives
    // switching it off and on again.
    sessionConf.setStartCommand(startCommandField.getText());
    sessionConf.setExecuteStopCommand(stopCheckBox.isSelected());
    sessionConf.setStopCommand(stopCommandField.getText());

    // Browser settings are written only for REMOTE_ATTACH, although loadSettings always reads them
    // into the panel.
    if (sessionConf.attachToCurrentSession()== SessionType.REMOTE_ATTACH) remoteAttachPanel.saveSettings(sessionConf);

    // syncDirty is only set after showSyncDialog has created the dialog, so syncDialog is non-null
    // whenever this line saves.
    if (syncDirty) syncDialog.getLayoutConstraints().saveSettings(sessionConf);

    return true;
  }

  @Override
  public void loadSettings(SessionConfig sessionConf) {
    super.loadSettings(sessionConf);

    syncPanel.loadSettings(sessionConf);

    timeoutModel.setValue(sessionConf.getTimeout());

    startCheckBox.setSelected(sessionConf.isExecuteStartCommand());
    startCommandField.setText(sessionConf.getStartCommand());
    stopCheckBox.setSelected(sessionConf.isExecuteStopCommand());
    stopCommandField.setText(sessionConf.getStopCommand());

    remoteAttachPanel.loadSettings(sessionConf);
    // Clearing the flag makes the next sync dialog opening reload from this configuration. An
    // existing dialog is also refreshed immediately.
    syncDirty=false;
    if (syncDialog!=null) syncDialog.loadSettings(sessionConf);
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // The start and stop rows are built the same way: a check box, then a text field and a browse
    // button, each passed through SwingLafUtils.bindEnabledAndVisible with that check box.
    startCheckBox=SwingLafUtils.addColonToCheckBox(new JCheckBox("Execute start command"));
    startCheckBox.setName(START_CHECKBOX_NAME);
    startCommandField= SwingLafUtils.bindEnabledAndVisible(new UndoableTextField(),startCheckBox);
    startCommandField.setName(START_COMMAND_FIELD_NAME);
    startCommandButton= SwingLafUtils.bindEnabledAndVisible(ButtonFactory.createBrowseButton(),startCheckBox);
    startCommandButton.setName(START_COMMAND_BUTTON_NAME);
    stopCheckBox=SwingLafUtils.addColonToCheckBox(new JCheckBox("Execute stop command"));
    stopCheckBox.setName(STOP_CHECKBOX_NAME);
    stopCommandField= SwingLafUtils.bindEnabledAndVisible(new UndoableTextField(),stopCheckBox);
    stopCommandField.setName(STOP_COMMAND_FIELD_NAME);
    stopCommandButton= SwingLafUtils.bindEnabledAndVisible(ButtonFactory.createBrowseButton(),stopCheckBox);
    stopCommandButton.setName(STOP_BUTTON_NAME);
    remoteAttachPanel =new BrowserOptions(this);
    syncPanel=new RemoteConnectionPanel(this, RemoteConnectionPanel.PortMode.COMPACT);
    defaultPortButton =new JButton("Default");
    defaultPortButton.setName(DEFAULT_PORT_BUTTON_NAME);
    timeoutModel=new SpinnerNumberModel();
    // The timeout has a lower bound of 0, no upper bound and a step of 10. The layout labels its
    // unit as seconds.
    timeoutModel.setMinimum(0);
    timeoutModel.setStepSize(10);
    timeoutSpinner =new JSpinner(timeoutModel);
    // Afterwards the spinner's text field is set to four columns wide.
    timeoutSpinner.setName(TIMEOUT_SPINNER_NAME);
    ((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);

    syncOptionsButton=new JButton("Config Synchronization Options");
    syncOptionsButton.setName(CONFIG_SYNC_BUTTON_NAME);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    SwingLafUtils.setTitledBorder(this, "Profiled JVM Settings");

    // A single growing column is used; rows are created through newline constraints.
    setLayout(new MigLayout("insets 0", "[grow]"));
    HtmlTextPane infoLabel=new HtmlTextPane("If you have not yet prepared a JVM for profiling, it is recommended to run an <a href=\"wizard\">integration wizard</a>. " +
        "It will create the remote session for you.");
    add(infoLabel,"spanx");

    configureWizardLink(infoLabel);
    add(infoLabel,"growx");

    // The connection panel goes on a new row below the info text, with a paragraph gap.
    add(syncPanel, "newline para, growx");

    // The command rows are appended to syncPanel, not to this panel; see addCommandRow.
    addCommandRow(startCheckBox, startCommandField, startCommandButton,
                 "ZendeNo will execute this command before trying to connect to the profiled application. " +
                 "The output of that command will be displayed in a terminal window.<p>" +
                 "When activated, ZendeNo has full control over the life cycle of the profiled application. " +
                 "If the terminal window is closed, the stop button is clicked or ZendeNo is exited, the process will be killed.</p>" +
                 "<p>Many application server integration wizards set the start command to a modified start script that loads the profiling agent.</p>");

    addCommandRow(stopCheckBox, stopCommandField, stopCommandButton,
                 "ZendeNo will execute this command when disconnecting from the profiled application. " +
                 "This happens. when the terminal window is closed, the stop button is clicked or ZendeNo is exited.<p>" +
                 "Many application server integration wizards set stop commands.");

    // The browser check box starts a new row, and split keeps the URL field and hint together on
    // the next row.
    syncPanel.add(remoteAttachPanel.getBrowserCheckbox(), "newline");
    syncPanel.add(remoteAttachPanel.getUrlField(), "growx, split");
    syncPanel.add(remoteAttachPanel.getHint());

    syncPanel.add(new JLabel("Connection timeout:"), "newline");
    syncPanel.add(timeoutSpinner, "split");
    syncPanel.add(new JLabel(" seconds"));

    // gapleft push moves the sync button to the far end of the timeout row.
    syncPanel.add(syncOptionsButton, "gapleft push");
  }

  /**
   * Adds the check box on a new row, then the field panel and a ComponentGroup carrying the help
   * text. The group is also bound to the check box through bindEnabledAndVisible.
   */
  private void addCommandRow(JCheckBox checkBox, JTextField textField, JButton button, String tooltip) {
    syncPanel.add(checkBox, "newline");
    JPanel p=createFieldPanel(textField,button);
    syncPanel.add(p,"growx, split");

    ComponentGroup group=new ComponentGroup(tooltip, new JComponent[]{textField,button});
    syncPanel.add(SwingLafUtils.bindEnabledAndVisible(group, checkBox));
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    defaultPortButton.addActionListener(this);
    startCheckBox.addActionListener(this);
    startCommandButton.addActionListener(this);
    stopCheckBox.addActionListener(this);
    stopCommandButton.addActionListener(this);

    syncOptionsButton.addActionListener(this);
  }

  private void browseForCommand(JTextField commandField) {
    // Derives the chooser's start directory from the current command by keeping the text up to the
    // first space, turning quotes into spaces and trimming. Example: "/opt/app/start.sh" -run
    // becomes /opt/app/start.sh, so the chooser opens in /opt/app.
    String commandText=commandField.getText().trim();
    if (commandText.length()>0) {
      if (commandText.indexOf(' ')>-1) {
        commandText=commandText.substring(0,commandText.indexOf(' '));
      }
      commandText=commandText.replace('"',' ').trim();
      File commandFile=new File(commandText);
      scriptDirectory=commandFile.getParentFile();
    }

    FileChooser chooser=FileChooser.create().parent(getOwnerWindow()).
      currentDirectory(scriptDirectory).
      title("Choose script or executable");

    // select returns true only when a file was confirmed; otherwise the field keeps its text.
    if (chooser.select()) {
      String newPath = chooser.getSelectedFile().getPath();
      // Paths containing spaces are wrapped in quotes so the path stays one token within the
      // command.
      if (newPath.indexOf(' ')>-1) newPath="\""+newPath+"\"";
      commandField.setText(newPath);
    }
  }

  private void showSyncDialog() {
    SessionFrame frame= getSessionFrame();
    // The informational message appears only when the dialog is first created;
    // MessageFlag.CONFIG_SYNC_WARNING is passed along with it.
    if (syncDialog==null) {
      IconLoader.showOptionalMessage(this,"Config synchronization may not be required",
          "Note: Config synchronization is not required for Oracle 1.6 JVMs or higher\n"+
          "if you select the \"Startup immediately\" option in the integration wizard\n" +
          "(corresponding to the \"nowait\" command line option).\n\n"+
          "In that case, the profiling settings are transmitted to the profiled JVM\n"+
          "when you connect with the ZendeNo GUI.",
          JOptionPane.INFORMATION_MESSAGE, MessageFlag.CONFIG_SYNC_WARNING);
      syncDialog=new ConfigSyncDialog(getOwnerWindow());
    }

    SessionConfig sessionConf=frame.getSessionConf();
    // The session settings are loaded only while the flag is clear, so edits made in an earlier
    // opening are kept when the dialog is reopened.
    if (!syncDirty) {
      syncDialog.loadSettings(sessionConf);
    }
    // The SSH state is copied from the connection panel on every opening, so the dialog follows
    // the current choice even when it is not reloaded.
    syncDialog.getLayoutConstraints().setSshEnabled(syncPanel.isSshSelected());
    syncDialog.setVisible(true);
    // Marks the sync settings for saving even if the dialog was closed without changes.
    syncDirty=true;
  }
}
