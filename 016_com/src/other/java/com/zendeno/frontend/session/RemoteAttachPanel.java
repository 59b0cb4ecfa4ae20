/*
 * Provides the settings card for sessions that attach to a JVM over the network, hosted by a
 * SessionEditor. createComponents and layoutComponents build the widgets, and the command rows,
 * remote-options row and timeout row are all placed inside the address panel syncPanel.
 * loadFromConf copies a Session into the widgets and clears configSynced. saveToConf writes them
 * back; it writes the address panel only when its `all` flag is set and the remote options only
 * for REMOTE_ATTACH sessions. The config sync dialog is created on the first click of the sync
 * button, and from then until the next load saveToConf also saves the dialog's options.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.BrowseButtonFactory;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.LinkInfoPanel;
import com.welneria.framework.gui.text.LicenseTextField;
import com.welneria.remote.ui.ConnectionPanel;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsEditor;
import com.zendeno.frontend.settings.remote.RemoteAddressPanel;
import com.zendeno.session.Session;
import com.zendeno.session.config.SuppressibleWarning;
import com.zendeno.session.type.SessionType;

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

public class RemoteAttachPanel extends SessionPanelBase {

    /**
     * Names assigned with setName to the matching widgets in createComponents, so each component
     * can be found by name in the component tree.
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

    /**
     * Holds the host address and also receives the command rows, the remote options row and the
     * timeout row added in layoutComponents.
     */
    private RemoteAddressPanel syncPanel;

    private JButton resetButton;

    /**
     * Minimum 0 and step 10, set in createComponents; the label next to the spinner gives the unit
     * as seconds.
     */
    private SpinnerNumberModel timeoutModel;
    private JSpinner timeoutSpinner;

    private JCheckBox startCheckBox;
    private JTextField startCommandField;
    private JButton startCommandButton;
    private JCheckBox stopCheckBox;
    private JTextField stopCommandField;
    private JButton stopCommandButton;

    private RemoteConnectionPanel remoteOptions;

    private JButton syncButton;

    /**
     * Kept across browse calls and updated only when the command field has text, so an empty field
     * reopens the chooser in the last directory used (null before any browse).
     */
    private File scriptDirectory;
    /**
     * Null until the sync button is first pressed; after that it is reused and reloaded on each
     * loadFromConf.
     */
    private ConfigSyncDialog configSyncDialog;
    /**
     * Set true once the sync dialog has been shown and reset to false by loadFromConf; while true,
     * saveToConf also saves the dialog's options.
     */
    private boolean configSynced;

    public RemoteAttachPanel(SessionEditor ow) {
        super(ow);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == startCommandButton)
            browseForCommand(startCommandField);
        else if (source == stopCommandButton)
            browseForCommand(stopCommandField);
        else if (source == syncButton)
            syncConfig();
    }

    @Override
    public boolean isValidInput() {
        if (!syncPanel.isInputValid())
            return false;

        // A command is required only while its checkbox is ticked, and whitespace counts as empty;
        // for example "   " trims to length 0 and raises the alert with focus moved to that field.
        if (startCheckBox.isSelected() && startCommandField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.command.alert"),
                startCommandField);
            return false;
        }

        if (stopCheckBox.isSelected() && stopCommandField.getText().trim().length() == 0) {
            invalidData(
                FrontendMessages.getMessage("enter.stop.command.alert"), stopCommandField);
            return false;
        }

        return remoteOptions.isInputValid();
    }

    @Override
    public boolean saveToConf(Session session, boolean all) {
        super.saveToConf(session, all);

        if (all)
            syncPanel.saveTo(session);
        // The spinner model holds a Number, so it is cast and truncated with intValue before being
        // stored.
        session.setTimeout(((Number) timeoutModel.getValue()).intValue());
        session.setExecuteStartCommand(startCheckBox.isSelected());
        session.setStopCommand(startCommandField.getText());
        session.setExecuteStopCommand(stopCheckBox.isSelected());
        session.setStartCommand(stopCommandField.getText());
        // SessionEditor sets the attach mode before calling saveToConf, so the remote options are
        // written only when remote attach is the selected type.
        if (session.getAttachMode() == SessionType.REMOTE_ATTACH) {
            remoteOptions.saveTo(session);
        }

        // configSynced becomes true only in syncConfig after the dialog has been created, so the
        // dialog is non-null whenever this runs.
        if (configSynced)
            configSyncDialog.getOptionsPanel().saveTo(session);

        return true;
    }

    @Override
    public void loadFromConf(Session session) {
        super.loadFromConf(session);

        syncPanel.loadFrom(session);
        timeoutModel.setValue(session.getTimeout());
        startCheckBox.setSelected(session.isExecuteStartCommand());
        startCommandField.setText(session.getStopCommand());
        stopCheckBox.setSelected(session.isExecuteStopCommand());
        stopCommandField.setText(session.getStartCommand());
        remoteOptions.loadFrom(session);

        // Clearing the flag makes the next syncConfig reload the dialog from the session instead
        // of keeping edits made before this load.
        configSynced = false;
        if (configSyncDialog != null)
            configSyncDialog.loadFrom(session);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        startCheckBox = new JCheckBox(FrontendMessages.getMessage("execute.start.command.checkbox"));
        startCheckBox.setName(START_CHECKBOX_NAME);
        startCommandField = SwingLafUtils.bindEnabled(new LicenseTextField(), startCheckBox);
        startCommandField.setName(START_COMMAND_FIELD_NAME);
        startCommandButton = SwingLafUtils.bindEnabled(BrowseButtonFactory.createButton(), startCheckBox);
        startCommandButton.setName(START_COMMAND_BUTTON_NAME);
        stopCheckBox = new JCheckBox(FrontendMessages.getMessage("execute.stop.command.checkbox"));
        stopCheckBox.setName(STOP_CHECKBOX_NAME);
        stopCommandField = SwingLafUtils.bindEnabled(new LicenseTextField(), stopCheckBox);
        stopCommandField.setName(STOP_COMMAND_FIELD_NAME);
        stopCommandButton = SwingLafUtils.bindEnabled(BrowseButtonFactory.createButton(), stopCheckBox);
        stopCommandButton.setName(STOP_BUTTON_NAME);
        remoteOptions = new RemoteConnectionPanel(this);

        syncPanel =
            new RemoteAddressPanel(this,
                ConnectionPanel.PanelStyle.COMPACT, true);

        resetButton = new JButton(FrontendMessages.getMessage("reset.default.action"));
        resetButton.setName(DEFAULT_PORT_BUTTON_NAME);

        // A bare SpinnerNumberModel starts at Integer 0 with no maximum; setting the minimum to 0
        // keeps negative timeouts out.
        timeoutModel = new SpinnerNumberModel();
        timeoutModel.setMinimum(0);
        timeoutModel.setStepSize(10);
        timeoutSpinner = new JSpinner(timeoutModel);
        timeoutSpinner.setName(TIMEOUT_SPINNER_NAME);
        ((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);

        syncButton = new JButton(FrontendMessages.getMessage("config.synchronization.options.action"));
        syncButton.setName(CONFIG_SYNC_BUTTON_NAME);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("profiled.jvm.settings.title"));

        // One column that takes all extra width, so every child added with growx stretches across
        // the card.
        setLayout(new MigLayout("insets 0", "[grow]"));

        LinkInfoPanel label =
            new LinkInfoPanel(FrontendMessages.getText("remote.attach.info",
                "If you have not yet prepared a JVM for profiling, it is recommended to run an "
                    + "<a href=\"wizard\">integration wizard</a>. It will create the remote session for you."));
        add(label, "spanx");
        addLinkHandler(label);

        add(label, "growx");
        // "newline para" starts a new row with a paragraph-sized gap; everything after this point
        // is added into syncPanel rather than into this card.
        add(syncPanel, "newline para, growx");

        // Rows go into syncPanel in call order: start command, stop command, then the remote
        // options and timeout rows below.
        addCommandRow(startCheckBox, startCommandField, startCommandButton,
            FrontendMessages.getText("session.application.start.command",
                "ZendeNo will execute this command before trying to connect to the profiled "
                    + "application. The output of that command will be displayed in a terminal window."
                    + "<p>When activated, ZendeNo has full control over the life cycle of the "
                    + "profiled application. If the terminal window is closed, the stop button is "
                    + "clicked or ZendeNo is exited, the process will be killed.</p>"
                    + "<p>Many application server integration wizards set the start command to a "
                    + "modified start script that loads the profiling agent.</p>"));

        addCommandRow(stopCheckBox, stopCommandField, stopCommandButton,
            FrontendMessages.getText("session.application.stop.command",
                "ZendeNo will execute this command when disconnecting from the profiled "
                    + "application. This happens. when the terminal window is closed, the "
                    + "stop button is clicked or ZendeNo is exited.<p>"
                    + "Many application server integration wizards set stop commands.</p>"));

        syncPanel.add(remoteOptions.getLabel(), "newline");
        // "split" keeps the remote options button in the same cell as the growing field.
        syncPanel.add(remoteOptions.getField(), "growx, split");
        syncPanel.add(remoteOptions.getButton());

        syncPanel.add(new JLabel(FrontendMessages.getMessage("connection.timeout.label")), "newline");
        syncPanel.add(timeoutSpinner, "split");
        syncPanel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")), "gapleft unrel");
        // "gapleft push" absorbs the spare width, which moves the sync button to the right edge of
        // the timeout row.
        syncPanel.add(syncButton, "gapleft push");
    }

    /**
     * Puts the checkbox on its own row, then the command panel and a help label in one split cell
     * below it; the help label gets the field and button and is bound to the same checkbox.
     */
    private void addCommandRow(JCheckBox checkBox, JTextField commandField, JButton commandButton,
        String detailDescription) {
        syncPanel.add(checkBox, "newline");
        JPanel commandPanel = createCommandPanel(commandField, commandButton);
        syncPanel.add(commandPanel, "growx, split");
        syncPanel.add(
            SwingLafUtils.bindEnabled(new HelpLabel(detailDescription, new JComponent[]{commandField,
            commandButton}), checkBox));
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        resetButton.addActionListener(this);
        startCheckBox.addActionListener(this);
        startCommandButton.addActionListener(this);
        stopCheckBox.addActionListener(this);
        stopCommandButton.addActionListener(this);
        syncButton.addActionListener(this);
    }

    private void browseForCommand(JTextField field) {
        // start the chooser in the directory of the current executable
        String firstCommand = field.getText().trim();
        // Takes the first space-delimited token and strips quotes to find the script directory;
        // for example `"/opt/app/bin/start.sh" -x` becomes `/opt/app/bin/start.sh` with parent
        // `/opt/app/bin`. A bare name such as `run.sh` has no parent, so scriptDirectory becomes
        // null.
        if (firstCommand.length() > 0) {
            if (firstCommand.indexOf(' ') > -1)
                firstCommand = firstCommand.substring(0, firstCommand.indexOf(' '));
            firstCommand = firstCommand.replace('"', ' ').trim();
            scriptDirectory = new File(firstCommand).getParentFile();
        }

        FileChooser fileChooser = FileChooser.create().parent(getOwnerWindow()).currentDirectory(scriptDirectory).title(FrontendMessages.getMessage("choose.script.or.executable.title"));
        if (fileChooser.select()) {
            String selected = fileChooser.getSelectedFile().getPath();
            // A selected path containing a space is wrapped in quotes, so `C:\Program Files\x.bat`
            // is stored as `"C:\Program Files\x.bat"`.
            if (selected.indexOf(' ') > -1)
                selected = '"' + selected + '"';
            field.setText(selected);
        }
    }

    /**
     * The note about config sync appears only on the first call, and only while its suppressible
     * warning is active; creating the dialog straight after means later calls skip both.
     */
    private void syncConfig() {
        SettingsEditor ow = getEditor();

        if (configSyncDialog == null) {
            AppResources.showMessage(this,
                FrontendMessages.getMessage("config.synchronization.not.required.alert"),
                FrontendMessages.getText("config.synchronization.not.required.message",
                    "Note: Config synchronization is not required for Oracle 1.6 JVMs or higher\n"
                        + "if you select the \"Startup immediately\" option in the integration "
                        + "wizard\n"
                        + "(corresponding to the \"nowait\" command line option).\n"
                        + "\n"
                        + "In that case, the profiling settings are transmitted to the profiled "
                        + "JVM\n"
                        + "when you connect with the ZendeNo GUI."),
                1, SuppressibleWarning.CONFIG_SYNC_WARNING);

            configSyncDialog = new ConfigSyncDialog(getOwnerWindow());
        }

        Session sessionConf = ow.getSessionConf();
        // The dialog is reloaded from the stored session only before the first sync after a load,
        // so options edited in an earlier opening are kept when it is reopened.
        if (!configSynced)
            configSyncDialog.loadFrom(sessionConf);
        // Connection settings are pushed on every opening so the dialog matches the address
        // currently typed in syncPanel, even if it is unsaved.
        configSyncDialog.getOptionsPanel().setConnectionSettings(syncPanel.getConnectionSettings());
        configSyncDialog.setVisible(true);

        configSynced = true;
    }

}
