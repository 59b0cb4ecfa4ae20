/*
 * Edits the settings of a remote attach session: connection settings, optional start and stop
 * commands, a browser URL, a connection timeout and config synchronization options.
 * createComponents builds the controls, layoutComponents places most of them inside the connection
 * settings panel, and addListeners sends button clicks to actionPerformed. loadSettings and
 * saveSettings move values between the controls and a SessionConfig2, and each calls the
 * superclass first. The sync dialog is created on first use, and its values are written only after
 * it has been shown since the last load, which the syncShown flag records.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.fields.ExtendedTextField;
import com.welneria.ssh.ui.SshPanels;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.connection.ConnectionSettingsPanel;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Feature;
import com.zendeno.settings2.SessionType;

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

public class RemoteAttachSettingsPanel extends SessionSettingsPanel
{
    public static final String START_CHECKBOX_NAME = "startCheckbox";
    public static final String START_COMMAND_FIELD_NAME = "startCommandTextField";
    public static final String START_COMMAND_BUTTON_NAME = "startCommandButton";
    public static final String STOP_CHECKBOX_NAME = "stopCheckbox";
    public static final String STOP_COMMAND_FIELD_NAME = "stopCommandTextField";
    public static final String STOP_BUTTON_NAME = "stopButton";
    public static final String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";
    public static final String TIMEOUT_SPINNER_NAME = "timeoutSpinner";
    public static final String CONFIG_SYNC_BUTTON_NAME = "configSyncButton";
    
    private ConnectionSettingsPanel configPanel;
    private JButton resetButton;
    
    /**
     * Start and stop controls come in triples: a check box, a command field and a browse button,
     * with the field and the button bound to the check box.
     */
    private JCheckBox startCheckBox;
    private JTextField startCommandField;
    private JButton startCommandButton;
    private JCheckBox stopCheckBox;
    private JTextField stopCommandField;
    private JButton stopCommandButton;
    private SpinnerNumberModel timeoutModel;
    private JSpinner timeoutSpinner;

    private BrowserUrlPanel commandSettings;
    private JButton configSyncButton;
    /**
     * Folder the file chooser opens in; it is updated from the field text before each browse and
     * otherwise kept from the previous browse.
     */
    private File lastDirectory;
    private SyncOptionsPanel syncDialog;
    /**
     * True once the sync dialog has been shown since the last loadSettings. It controls whether
     * saveSettings writes sync credentials and whether showConfigSync reloads the dialog.
     */
    private boolean syncShown;

    public RemoteAttachSettingsPanel(ProfiledJvmPanel parent)
    {
        super(parent);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Dispatches by source: each browse button fills its own command field, and the sync
        // button opens the sync dialog.
        Object source = e.getSource();
        if (source == startCommandButton) {
            browseCommand(startCommandField);
        }
        else if (source == stopCommandButton) {
            browseCommand(stopCommandField);
        }
        else if (source == configSyncButton) {
            showConfigSync();
        }
    }

    @Override
    public boolean validateInput()
    {
        // Checks run in order and stop at the first failure: connection settings, start command,
        // stop command, then the browser URL. A failed command check reports through invalidData
        // with the empty field.
        if (!configPanel.checkInput()) {
            return false;
        }

        if (startCheckBox.isSelected()) {
            // A command of only whitespace counts as empty; when the check box is cleared, the
            // field is not checked at all.
            if (startCommandField.getText().trim().isEmpty()) {
                invalidData(FrontendMessages.getMessage("enter.command.alert"), startCommandField);
                return false;
            }
        }
        
        if (stopCheckBox.isSelected()) {
            if (stopCommandField.getText().trim().isEmpty()) {
                invalidData(FrontendMessages.getMessage("enter.stop.command.alert"), stopCommandField);
                return false;
            }
        }

        if (!commandSettings.validateUrl()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean saveSettings(SessionConfig2 settings, boolean complete)
    {
        // The superclass result is ignored; this method always returns true.
        super.saveSettings(settings, complete);

        // The connection panel is saved only for a complete save, whereas timeout and commands are
        // written every time.
        if (complete) {
            configPanel.saveSettings(settings);
        }
        // Read through Number so any numeric spinner value works, then truncated to int.
        settings.setConnectionTimeout(((Number)timeoutModel.getValue()).intValue());
        settings.setStartCommandEnabled(startCheckBox.isSelected());
        settings.setStartCommand(startCommandField.getText());
        settings.setStopCommandEnabled(stopCheckBox.isSelected());
        settings.setStopCommand(stopCommandField.getText());
        // The browser URL is stored only for REMOTE_ATTACH sessions, although loadSettings loads
        // it for every session type.
        if (settings.getSessionType() == SessionType.REMOTE_ATTACH) {
            commandSettings.saveToSession(settings);
        }

        if (syncShown) {
            // The sync settings are only stored once the sync dialog has been shown
            syncDialog.getCredentials().saveToSession(settings);
        }

        return true;
    }

    @Override
    public void loadSettings(SessionConfig2 settings)
    {
        super.loadSettings(settings);

        configPanel.loadSettings(settings);
        timeoutModel.setValue(settings.getConnectionTimeout());

        startCheckBox.setSelected(settings.isStartCommandEnabled());
        startCommandField.setText(settings.getStartCommand());
        stopCheckBox.setSelected(settings.isStopCommandEnabled());
        stopCommandField.setText(settings.getStopCommand());
        commandSettings.loadFromSession(settings);

        // Reset so the next showConfigSync reads the newly loaded session again instead of keeping
        // earlier dialog edits; an existing dialog is refreshed right away as well.
        syncShown = false;
        if (syncDialog != null) {
            syncDialog.loadFromSession(settings);
        }
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        startCheckBox = new JCheckBox(FrontendMessages.getMessage("execute.start.command.checkbox"));
        startCheckBox.setName(START_CHECKBOX_NAME);

        // The field and browse button are bound to the start check box; the stop controls below
        // follow the same pattern.
        startCommandField = SwingUtils.bindToToggleVisibility(new ExtendedTextField(), startCheckBox);
        startCommandField.setName(START_COMMAND_FIELD_NAME);
        startCommandButton = SwingUtils.bindToToggleVisibility(ButtonFactory.createSquareButton(), startCheckBox);
        startCommandButton.setName(START_COMMAND_BUTTON_NAME);

        stopCheckBox = new JCheckBox(FrontendMessages.getMessage("execute.stop.command.checkbox"));
        stopCheckBox.setName(STOP_CHECKBOX_NAME);
        stopCommandField = SwingUtils.bindToToggleVisibility(new ExtendedTextField(), stopCheckBox);
        stopCommandField.setName(STOP_COMMAND_FIELD_NAME);
        stopCommandButton = SwingUtils.bindToToggleVisibility(ButtonFactory.createSquareButton(), stopCheckBox);
        stopCommandButton.setName(STOP_BUTTON_NAME);

        // Receives this panel as its argument; its check box, URL field and hint panel are placed
        // in configPanel during layout.
        commandSettings = new BrowserUrlPanel(this);

        configPanel = new ConnectionSettingsPanel(this, SshPanels.Layout.COMPACT, true, true);

        resetButton = new JButton(FrontendMessages.getMessage("reset.default.action"));
        resetButton.setName(DEFAULT_PORT_BUTTON_NAME);

        // No maximum is set. The minimum of 0 rules out negative timeouts, and each arrow step
        // changes the value by 10, for example 30 to 40.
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
    protected void layoutComponents()
    {
        // After configPanel is added, the command, URL and timeout rows are appended to
        // configPanel itself, and each row begins with a newline constraint.
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("profiled.jvm.settings.title"));
        setLayout(new MigLayout("insets 0", "[grow]"));

        HtmlLabel remoteInfo = new HtmlLabel(FrontendMessages.getHtml("remote.attach.info",
                                 "If you have not yet prepared a JVM for profiling, it is recommended to run an " +
                                 "<a href=\"wizard\">integration wizard</a>. It will create the remote " +
                                 "session for you."));
        add(remoteInfo, "spanx");
        connectWizardLink(remoteInfo);
        add(remoteInfo, "growx");

        add(configPanel, "newline para, growx");

        addCommandRow(startCheckBox, startCommandField, startCommandButton,
                      FrontendMessages.getHtml("session.application.start.command",
                           "ZendeNo will execute this command before trying to connect to the profiled " +
                           "application. The output of that command will be displayed in a terminal " +
                           "window.<p>When activated, ZendeNo has full control over the life cycle of the profiled " +
                           "application. If the terminal window is closed, the stop button is clicked, or " +
                           "ZendeNo is exited, the process will be killed.</p>" +
                           "<p>Many application server integration wizards set the start command to a " +
                           "modified start script that loads the profiling agent.</p>"));
        addCommandRow(stopCheckBox, stopCommandField, stopCommandButton,
                      FrontendMessages.getHtml("session.application.stop.command",
                           "ZendeNo will execute this command when disconnecting from the profiled application. " +
                           "This happens. when the terminal window is closed, the stop button is clicked or ZendeNo " +
                           "is exited.<p>Many application server integration wizards set stop commands.</p>"));

        configPanel.add(commandSettings.getOpenBrowserCheckBox(), "newline");
        configPanel.add(commandSettings.getUrlField(), "growx, split");
        configPanel.add(commandSettings.getUrlHintPanel());

        configPanel.add(new JLabel(FrontendMessages.getMessage("connection.timeout.label")), "newline");
        configPanel.add(timeoutSpinner, "split");
        configPanel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")), "gapleft unrel");
        // gapleft push moves the sync button to the far end of the timeout row.
        configPanel.add(configSyncButton, "gapleft push");
    }

    /**
     * Adds one command row to configPanel: the check box on a new line, then a panel holding the
     * field and browse button, then a help label bound to the check box. The help label is also
     * given the field and the button.
     */
    private void addCommandRow(JCheckBox checkBox, JTextField commandField, JButton commandButton,
                               String commandHelp)
    {
        configPanel.add(checkBox, "newline");
        JPanel commandPanel = createFieldPanel(commandField, commandButton);
        configPanel.add(commandPanel, "growx, split");
        HelpLabel helpLabel = new HelpLabel(commandHelp, new JComponent[]{commandField, commandButton});
        configPanel.add(SwingUtils.bindToToggleVisibility(helpLabel, checkBox));
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        resetButton.addActionListener(this);
        startCheckBox.addActionListener(this);
        startCommandButton.addActionListener(this);
        stopCheckBox.addActionListener(this);
        stopCommandButton.addActionListener(this);
        configSyncButton.addActionListener(this);
    }

    /**
     * Derives the chooser's start folder from the current command: the text up to the first space,
     * with quotes removed. For example, /opt/app/bin/start.sh -debug becomes
     * /opt/app/bin/start.sh, which gives /opt/app/bin. An empty field keeps the previous folder.
     */
    private void browseCommand(JTextField field)
    {
        String value = field.getText().trim();
        if (!value.isEmpty()) {
            if (value.indexOf(' ') > -1) {
                value = value.substring(0, value.indexOf(' '));
            }
            value = value.replace('"', ' ').trim();
            // For a bare file name getParentFile returns null, so lastDirectory becomes null.
            lastDirectory = new File(value).getParentFile();
        }
        FileChooser fc = FileChooser.create().parent(getOwnerWindow()).currentDirectory(lastDirectory).title(
                FrontendMessages.getMessage("choose.script.or.executable.title"));
        if (fc.select()) {
            String filename = fc.getSelectedFile().getPath();
            // A chosen path containing a space is wrapped in double quotes so it stays one token
            // in the command.
            if (filename.indexOf(' ') > -1) {
                filename = '"' + filename + '"';
            }
            field.setText(filename);
        }
    }

    /**
     * Creates the sync dialog on first use, after showing an optional notice. It loads session
     * values into the dialog only if the dialog has not been shown since the last load. SSH
     * availability is refreshed from configPanel on every call.
     */
    private void showConfigSync()
    {
        SettingsHost host = getSettingsHost();
        if (syncDialog == null) {
            Dialogs.showOptionalMessage(this, FrontendMessages.getMessage("config.synchronization.not.required.alert"),
                               FrontendMessages.getText("config.synchronization.not.required.message",
                                "Note: Config synchronization is not required for Oracle 1.6 JVMs or higher\n" +
                                "if you select the \"Startup immediately\" option in the integration wizard\n" +
                                "(corresponding to the \"nowait\" command line option).\n\n" +
                                "In that case, the profiling settings are transmitted to the profiled JVM\n" +
                                "when you connect with the ZendeNo GUI."), 1, Feature.CONFIG_SYNC_WARNING);
            syncDialog = new SyncOptionsPanel(getOwnerWindow());
        }
        SessionConfig2 settings = host.getSessionConf();
        if (!syncShown) {
            // Settings are only read before the dialog is shown for the first time
            syncDialog.loadFromSession(settings);
        }
        syncDialog.getCredentials().setSshAvailable(configPanel.usesSsh());
        syncDialog.setVisible(true);
        // Set after setVisible returns, so saveSettings then writes the dialog's credentials.
        syncShown = true;
    }
}
