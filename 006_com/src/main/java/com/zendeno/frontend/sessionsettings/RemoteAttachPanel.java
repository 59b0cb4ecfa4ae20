/*
 * Edits a remote attach session: host, profiling port, connection timeout and optional start and
 * stop commands. Browser options are held by a BrowserOptionsPanel, and config synchronization
 * options by a lazily created ConfigSyncPanel. createComponents builds the widgets that
 * layoutComponents arranges and addListeners wires to actionPerformed. loadFrom fills them from a
 * Session, validateInput checks them, and applyTo writes them back, parsing the port on the
 * assumption that validation passed.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.FilteredTextField;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.zendeno.session.Session;
import com.zendeno.a.option.SessionType;
import com.zendeno.settings.HelpTopic;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for remote attach session configurations.
 */
public class RemoteAttachPanel extends SettingsPanel {
    public RemoteAttachPanel(SessionSettingsPanel parent) {
        super(parent);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == defaultPortButton) {
            setDefaultPort();
        } else if (source == startCommandCheck) {
            updateEnabledState();
        } else if (source == startBrowseButton) {
            browseForFile(startCommandField);
        } else if (source == stopCommandCheck) {
            updateEnabledState();
        } else if (source == stopBrowseButton) {
            browseForFile(stopCommandField);
        } else if (source == syncOptionsButton) {
            showConfigSyncDialog();
        }
    }

    @Override
    public boolean validateInput() {
        // The host is trimmed before the check, so a host of only spaces is rejected.
        if (hostField.getText().trim().length() == 0) {
            addTitledComponent("Please enter the remote host", hostField);
            return false;
        }
        // The port must parse as an int from 1 to 65535. "0" or "70000" get the range message,
        // while "abc", an empty field or " 8849" with a leading space throw NumberFormatException,
        // because parseInt does not trim.
        try {
            int port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65535) {
                addTitledComponent("Please enter a value between 1 and 65535 for the\nprofiling port of the remote host", portField);
                return false;
            }
        } catch (NumberFormatException ex) {
            addTitledComponent("Please enter a numerical value for the\nprofiling port of the remote host", portField);
            return false;
        }
        // A command is required only while its check box is selected; text in an unchecked field
        // is still saved by applyTo.
        if (startCommandCheck.isSelected() && startCommandField.getText().trim().length() == 0) {
            addTitledComponent("Please enter a start command", startCommandField);
            return false;
        }
        if (stopCommandCheck.isSelected() && stopCommandField.getText().trim().length() == 0) {
            addTitledComponent("Please enter a stop command", stopCommandField);
            return false;
        }
        // Once the local checks pass, the result comes from the browser options helper.
        return remoteHelper.validateInput();
    }

    @Override
    public boolean applyTo(Session config, boolean sessionStart) {
        super.applyTo(config, sessionStart);

        config.setHost(hostField.getText());
        // Precondition: validateInput returned true, otherwise parseInt throws here.
        config.setPort(Integer.parseInt(portField.getText()));
        config.setTimeout(((Number)timeoutModel.getValue()).intValue());
        config.setExecuteStartCommand(startCommandCheck.isSelected());
        config.setStartCommand(startCommandField.getText());
        config.setExecuteStopCommand(stopCommandCheck.isSelected());
        config.setStopCommand(stopCommandField.getText());
        // Browser options are saved only for sessions whose connection type is REMOTE_ATTACH.
        if (config.getConnectionType() == SessionType.REMOTE_ATTACH)
            remoteHelper.saveSettings(config);
        // Sync options are saved only if the sync dialog was opened since the last loadFrom, which
        // resets configSyncShown.
        if (configSyncShown)
            syncDialog.getSyncOptions().saveSettings(config);
        return true;
    }

    @Override
    public void loadFrom(Session config) {
        super.loadFrom(config);

        hostField.setText(config.getHost());
        portField.setText(String.valueOf(config.getPort()));
        timeoutModel.setValue(config.getTimeout());
        startCommandCheck.setSelected(config.isExecuteStartCommand());
        startCommandField.setText(config.getStartCommand());
        stopCommandCheck.setSelected(config.isExecuteStopCommand());
        stopCommandField.setText(config.getStopCommand());
        remoteHelper.loadSettings(config);
        // Reset so that applyTo ignores the sync dialog until the user opens it again for this
        // session. A dialog that already exists is reloaded from the new session so it does not
        // show the previous session's values.
        configSyncShown = false;
        if (syncDialog != null)
            syncDialog.getSyncOptions().loadSettings(config);
        // JCheckBox.setSelected fires no ActionEvent, so the enabled state must be recomputed
        // here.
        updateEnabledState();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        startCommandCheck = new JCheckBox("Start command:");
        startCommandField = new JTextField(" ");
        startBrowseButton = FileDialogs.createBrowseButton();
        stopCommandCheck = new JCheckBox("Stop command:");
        stopCommandField = new JTextField(" ");
        stopBrowseButton = FileDialogs.createBrowseButton();
        remoteHelper = new BrowserOptionsPanel(this);

        hostField = new JTextField();
        portField = new FilteredTextField(6);
        defaultPortButton = new JButton("Default");

        // The timeout spinner starts at 0, has minimum 0, no maximum and step 10; its text field
        // is four columns wide.
        timeoutModel = new SpinnerNumberModel();
        timeoutModel.setMinimum(0);
        timeoutModel.setStepSize(10);
        timeoutSpinner = new JSpinner(timeoutModel);
        ((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);

        syncOptionsButton = new JButton("Config Synchronization Options");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, "Profiled JVM Settings");
        // nogrid lets components flow along rows. The sgx size groups give the Host and Timeout
        // labels one width and the start, stop and browser check boxes another, so their fields
        // line up.
        setLayout(new MigLayout("insets 0, nogrid", "[grow]"));
        DetailLabel note = new DetailLabel("The profiling agent must already be running in the profiled JVM. " +
                "This is usually done by running an <a href=\"wizard\">integration wizard</a> and restarting the JVM. " +
                "To avoid restarting, please invoke the <tt>jpenable</tt> command line utility on the remote machine.");
        add(note, "spanx");
        // Clicking the integration wizard link in the note is handled by WizardLinkListener.
        note.addHyperlinkListener(new WizardLinkListener(this));
        add(note, "growx");
        add(new JLabel("Host:"), "newline para, sgx narrow");
        add(hostField, "growx");
        add(new JLabel("Profiling port:"));
        add(portField);
        add(defaultPortButton);
        add(new JLabel("Timeout:"), "newline, sgx narrow");
        add(timeoutSpinner);
        add(new JLabel(" seconds"));

        add(startCommandCheck, "newline unrel, sgx wide");
        add(createFieldWithButton(startCommandField, startBrowseButton), "growx");
        add(stopCommandCheck, "newline, sgx wide");
        add(createFieldWithButton(stopCommandField, stopBrowseButton), "growx");

        add(remoteHelper.getOpenBrowserCheckBox(), "newline, sgx wide");
        add(remoteHelper.getUrlField(), "growx");

        add(syncOptionsButton, "newline, align right");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        defaultPortButton.addActionListener(this);
        startCommandCheck.addActionListener(this);
        startBrowseButton.addActionListener(this);
        stopCommandCheck.addActionListener(this);
        stopBrowseButton.addActionListener(this);
        syncOptionsButton.addActionListener(this);
    }

    private void setDefaultPort() {
        portField.setText(String.valueOf(8849));
    }

    private void browseForFile(JTextField field) {
        JFileChooser fc = new AppFileChooser(lastDirectory);
        fc.setDialogTitle("Choose script or executable");
        // The chooser's start directory comes from the current command: its first space-separated
        // token, with quotes turned into spaces and trimmed, names a file whose parent is used.
        // For example, "/opt/app/start.sh" -v yields /opt/app. An empty field keeps
        // scriptDirectory from the previous browse of either field. A token with no parent yields
        // null, which JFileChooser treats as its default directory.
        String shellCommand = field.getText().trim();
        if (shellCommand.length() > 0) {
            if (shellCommand.indexOf(' ') > -1)
                shellCommand = shellCommand.substring(0, shellCommand.indexOf(' '));
            shellCommand = shellCommand.replace('"', ' ').trim();
            File commandFile = new File(shellCommand);
            scriptDirectory = commandFile.getParentFile();
        }
        fc.setCurrentDirectory(scriptDirectory);
        if (fc.showOpenDialog(getOwnerFrame()) == JFileChooser.APPROVE_OPTION) {
            // Remembers where the user ended up; it is passed to the next chooser's constructor.
            lastDirectory = fc.getCurrentDirectory();
            String path = fc.getSelectedFile().getPath();
            // Quotes a path containing a space, e.g. /opt/my app/run.sh becomes "/opt/my
            // app/run.sh", so it stays one token in the command.
            if (path.indexOf(' ') > -1)
                path = '"' + path + '"';
            field.setText(path);
        }
    }

    private void updateEnabledState() {
        boolean state = startCommandCheck.isSelected();
        startCommandField.setEnabled(state);
        startBrowseButton.setEnabled(state);
        state = stopCommandCheck.isSelected();
        stopCommandField.setEnabled(state);
        stopBrowseButton.setEnabled(state);
    }

    private void showConfigSyncDialog() {
        // The first call shows the note on config synchronization, creates the dialog and loads
        // its options from the settings page's getSession2. Later calls just show the same dialog.
        // Setting configSyncShown afterwards makes applyTo save the dialog's options.
        ApplicationSettingsPage psc = getApplicationSettings();

        if (syncDialog == null) {
            FrontendUtil.showMessage(this, "<html><b>Note:</b> Config synchronization is not required for <b>Oracle 1.6 JVMs or higher</b><br>if you select the <b>Startup immediately</b> option in the integration wizard<br>(corresponding to the \"nowait\" command line option).<br><br>In that case, the profiling settings are transmitted to the profiled JVM<br>when you connect with the ZendeNo GUI.", 1, HelpTopic.CONFIG_SYNC_WARNING);
            syncDialog = new ConfigSyncPanel(getOwnerFrame());
            syncDialog.getSyncOptions().loadSettings(psc.getSession2());
        }
        syncDialog.setVisible(true);
        configSyncShown = true;
    }

    private JTextField startCommandField;
    private JTextField stopCommandField;
    private JButton startBrowseButton;
    private JButton stopBrowseButton;
    private JCheckBox startCommandCheck;
    private JCheckBox stopCommandCheck;

    private JTextField hostField;
    private FilteredTextField portField;
    private JButton defaultPortButton;

    private SpinnerNumberModel timeoutModel;
    private JSpinner timeoutSpinner;

    private BrowserOptionsPanel remoteHelper;

    /**
     * lastDirectory is the chooser's last location. scriptDirectory is derived from the last
     * non-empty command field and shared by both browse buttons.
     */
    private File lastDirectory, scriptDirectory;

    private JButton syncOptionsButton;
    private ConfigSyncPanel syncDialog;
    /**
     * True only between opening the sync dialog and the next loadFrom; it gates saving of sync
     * options in applyTo.
     */
    private boolean configSyncShown;
}
