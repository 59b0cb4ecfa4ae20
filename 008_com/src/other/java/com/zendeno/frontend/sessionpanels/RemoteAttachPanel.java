/*
 * Edits the settings for attaching to an already running remote JVM: host, profiling port,
 * connection timeout, optional start and stop commands, the browser option and config
 * synchronization. readFrom fills the fields from FilterSettings, validateInput checks them, and
 * applyTo writes them back, delegating the browser fields to a BrowserOptionsPanel. Config
 * synchronization uses a ConfigSyncDialog created on first use. Once that dialog has been shown,
 * syncPending makes the next applyTo push the settings to its controller, and the next readFrom
 * clears the flag and reloads the dialog. A hyperlink in the header text can discard the session's
 * changes and start an integration wizard.
 */
package com.zendeno.frontend.sessionpanels;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.launch.SessionKind;
import com.zendeno.model.FilterSettings;
import com.zendeno.settings.HelpTopic;
import com.welneria.framework.gui.ButtonFactory;
import com.sylanex.ui.widgets.ChoiceOption;
import com.sylanex.ui.widgets.FileChooser;
import com.welneria.framework.gui.HtmlPane;
import com.sylanex.ui.widgets.NumberField;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel
        extends SessionPanel {

    // components
    private JTextField hostField;
    private NumberField portField;
    private JButton defaultPortButton;
    private SpinnerNumberModel timeoutModel;
    private JSpinner timeoutSpinner;
    private JCheckBox startCheckBox;
    private JTextField startCommandField;
    private JButton startBrowseButton;
    private JCheckBox stopCheckBox;
    private JTextField stopCommandField;
    private JButton stopBrowseButton;
    private BrowserOptionsPanel browserOptions;
    private JButton syncButton;

    /**
     * The directory the command chooser was last left in.
     */
    private File lastDirectory;
    /**
     * Kept between calls: the directory of the current command's executable, or the previous value
     * when the command field is empty.
     */
    private File scriptDirectory;
    private ConfigSyncDialog syncDialog;
    /**
     * Set when the sync dialog is shown and cleared by readFrom; while it is true, applyTo passes
     * the settings to the sync dialog's controller.
     */
    private boolean syncPending;


    /**
     * Constructor.
     */
    public RemoteAttachPanel(SessionContext sessionContext) {
        super(sessionContext);
    }

    // implementation of the ActionListener interface

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both checkboxes lead to updateEnabledStates, which refreshes the start and stop rows
        // together.
        Object source = e.getSource();

        if (source == defaultPortButton) {
            resetPort();
        } else if (source == startCheckBox) {
            updateEnabledStates();
        } else if (source == startBrowseButton) {
            browseFor(startCommandField);
        } else if (source == stopCheckBox) {
            updateEnabledStates();
        } else if (source == stopBrowseButton) {
            browseFor(stopCommandField);
        } else if (source == syncButton) {
            showSyncDialog();
        }
    }

    // overrides of SessionPanel methods

    @Override
    public boolean validateInput() {
        // Checks stop at the first failure, in field order.
        if (hostField.getText().trim().length() == 0) {
            showError("Please enter the remote host", hostField);
            return false;
        }

        try {
            // Examples: 8849 passes, 0 and 70000 fail the range check, and empty or non-numeric
            // text such as abc fails parsing.
            int port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65535) {
                showError("Please enter a value between 1 and 65535 for the\nprofiling port of the remote host", portField);
                return false;
            }
        } catch (NumberFormatException ex) {
            showError("Please enter a numerical value for the\nprofiling port of the remote host", portField);
            return false;
        }

        // A command is required only while its checkbox is ticked.
        if (startCheckBox.isSelected()) {
            if (startCommandField.getText().trim().length() == 0) {
                showError("Please enter a start command", startCommandField);
                return false;
            }
        }

        if (stopCheckBox.isSelected()) {
            if (stopCommandField.getText().trim().length() == 0) {
                showError("Please enter a stop command", stopCommandField);
                return false;
            }
        }

        return browserOptions.validate();
    }

    @Override
    public boolean applyTo(FilterSettings settings, boolean validate) {
        // The validate flag only goes to the superclass; the port text is parsed here the same way
        // validateInput checked it.
        super.applyTo(settings, validate);

        settings.setHost(hostField.getText());
        settings.setPort(Integer.parseInt(portField.getText()));
        // The spinner model holds a Number, so its int value is taken.
        settings.setTimeout(((Number) timeoutModel.getValue()).intValue());
        settings.setStartEnabled(startCheckBox.isSelected());
        settings.setStartCommand(startCommandField.getText());
        settings.setStopEnabled(stopCheckBox.isSelected());
        settings.setStopCommand(stopCommandField.getText());

        // Browser options are saved only for remote attach sessions.
        if (settings.getSessionKind() == SessionKind.REMOTE_ATTACH) {
            browserOptions.save(settings);
        }

        // True only after the sync dialog has been shown since the last readFrom; showSyncDialog
        // creates the dialog before it sets the flag, so syncDialog is not null here.
        if (syncPending) {
            syncDialog.getController().pushSettings(settings);
        }

        return true;
    }

    @Override
    public void readFrom(FilterSettings settings) {
        super.readFrom(settings);

        hostField.setText(settings.getHost());
        portField.setText(String.valueOf(settings.getPort()));
        timeoutModel.setValue(settings.getTimeout());
        startCheckBox.setSelected(settings.isStartEnabled());
        startCommandField.setText(settings.getStartCommand());
        stopCheckBox.setSelected(settings.isStopEnabled());
        stopCommandField.setText(settings.getStopCommand());
        browserOptions.load(settings);

        // A freshly loaded session has no pending sync, and an existing dialog is reloaded so that
        // it matches the new settings.
        syncPending = false;
        if (syncDialog != null) {
            syncDialog.getController().loadSettings(settings);
        }

        // Needed because setSelected does not fire the action events that otherwise keep the
        // command rows enabled correctly.
        updateEnabledStates();
    }

    // component setup

    @Override
    protected void createComponents() {
        super.createComponents();

        startCheckBox = new JCheckBox("Start command:");
        startCommandField = new JTextField(" ");
        startBrowseButton = ButtonFactory.createButton();
        stopCheckBox = new JCheckBox("Stop command:");
        stopCommandField = new JTextField(" ");
        stopBrowseButton = ButtonFactory.createButton();
        // Created with this panel as its owner, so a blank URL is reported through showError.
        browserOptions = new BrowserOptionsPanel(this);
        hostField = new JTextField();
        portField = new NumberField(6);
        defaultPortButton = new JButton("Default");
        // The timeout cannot go below 0 and steps by 10; no maximum is set.
        timeoutModel = new SpinnerNumberModel();
        timeoutModel.setMinimum(0);
        timeoutModel.setStepSize(10);
        timeoutSpinner = new JSpinner(timeoutModel);
        ((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);
        syncButton = new JButton("Config Synchronization Options");
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        SwingLafUtils.setTitle(this, "Profiled JVM Settings");

        // nogrid flow layout: "newline" starts each row, and the sgx groups give the labels and
        // checkboxes in a group equal widths.
        setLayout(new MigLayout("insets 0, nogrid", "[grow]"));

        HtmlPane div = new HtmlPane("The profiling agent must already be running in the profiled JVM. This is usually done" +
                " by running an <a href=\"wizard\">integration wizard</a> and restarting the JVM. To avoid restarting," +
                " please invoke the <tt>jpenable</tt> command line utility on the remote machine."
        );
        add(div, "spanx");
        // On confirmation the session's changes are discarded first; then the integration wizard
        // action runs through GuiHelper.runOnEventThread with this panel as the event source.
        div.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                // Only clicks count; hover events (entered and exited) are ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if (GuiHelper.selectEnum(RemoteAttachPanel.this,
                            "<html>Would you like to discard all changes to this session and run an integration wizard?<br>" +
                            "<br>" +
                            "Integration wizards can also be invoked by selecting<br>" +
                            "<br>" +
                            "<b>Session->Integration Wizards->New Server Integration</b><br>" +
                            "<br>" +
                            "from the main menu.", ChoiceOption.PROCEED, ChoiceOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed()) {

                        ((AbstractDialog) getMainWindow().getSession()).discardChanges();
                        GuiHelper.runOnEventThread(new Runnable() {
                            @Override
                            public void run() {
                                getMainWindow().getLayers().getIntegrationWizardAction().
                                        actionPerformed(new ActionEvent(RemoteAttachPanel.this, 0, null));
                            }
                        });
                    }
                }
            }
        });

        add(div, "growx");

        add(new JLabel("Host:"), "newline para, sgx narrow");
        add(hostField, "growx");
        add(new JLabel("Profiling port:"));
        add(portField);
        add(defaultPortButton);
        add(new JLabel("Timeout:"), "newline, sgx narrow");
        add(timeoutSpinner);
        add(new JLabel(" seconds"));
        add(startCheckBox, "newline unrel, sgx wide");
        add(createBrowseRow(startCommandField, startBrowseButton), "growx");
        add(stopCheckBox, "newline, sgx wide");
        add(createBrowseRow(stopCommandField, stopBrowseButton), "growx");
        add(browserOptions.getBrowserCheckBox(), "newline, sgx wide");
        add(browserOptions.getUrlField(), "growx");
        add(syncButton, "newline, align right");
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        defaultPortButton.addActionListener(this);
        startCheckBox.addActionListener(this);
        startBrowseButton.addActionListener(this);
        stopCheckBox.addActionListener(this);
        stopBrowseButton.addActionListener(this);
        syncButton.addActionListener(this);
    }

    private void resetPort() {
        // The value the Default button restores.
        portField.setText(String.valueOf(8849));
    }

    /**
     * Starts the chooser in the directory of the command's first space-separated word, with quotes
     * turned into spaces; e.g. /opt/app/bin/start.sh -debug opens /opt/app/bin. The chosen path is
     * quoted if it contains a space, so /my scripts/run.sh becomes "/my scripts/run.sh".
     */
    private void browseFor(JTextField commandField) {
        JFileChooser fileChooser = new FileChooser(lastDirectory);
        fileChooser.setDialogTitle("Choose script or executable");
        String command = commandField.getText().trim();
        if (command.length() > 0) {
            int index = command.indexOf(' ');
            if (index > -1) {
                command = command.substring(0, index);
            }
            command = command.replace('"', ' ').trim();
            // A bare file name has no parent and yields null, which makes the chooser open its
            // default directory.
            scriptDirectory = new File(command).getParentFile();
        }
        fileChooser.setCurrentDirectory(scriptDirectory);

        if (fileChooser.showOpenDialog(getOwnerWindow()) == JFileChooser.APPROVE_OPTION) {
            lastDirectory = fileChooser.getCurrentDirectory();
            command = fileChooser.getSelectedFile().getPath();
            if (command.indexOf(' ') > -1) {
                command = "\"" + command + "\"";
            }
            commandField.setText(command);
        }
    }

    /**
     * Called from readFrom and from both checkboxes; each command field and its browse button
     * follow their own checkbox.
     */
    private void updateEnabledStates() {
        boolean isSelected = startCheckBox.isSelected();
        startCommandField.setEnabled(isSelected);
        startBrowseButton.setEnabled(isSelected);

        isSelected = stopCheckBox.isSelected();
        stopCommandField.setEnabled(isSelected);
        stopBrowseButton.setEnabled(isSelected);
    }

    /**
     * The note is shown only once, when the dialog is first created; later calls simply show the
     * same dialog again.
     */
    private void showSyncDialog() {
        MainWindow mainWindow = getMainWindow();
        if (syncDialog == null) {
            GuiHelper.showMessageWithSettings(this,
                    "<html><b>Note:</b> Config synchronization is only necessary if you profile a <b>1.5.0 JVM or earlier</b><br>" +
                            "and you selected the <b>Startup immediately</b> option in the integration wizard<br>" +
                            "(corresponding to the \"nowait\" command line option).<br>" +
                            "<br>" +
                            "With 1.6 JVMs and later, the profiling settings are transmitted to the profiled JVM<br>" +
                            "when you connect with the ZendeNo GUI.", JOptionPane.INFORMATION_MESSAGE,
                    HelpTopic.CONFIG_SYNC_WARNING);

            syncDialog = new ConfigSyncDialog(getOwnerWindow());
            // Initialized from the main window's settings rather than from this panel's fields.
            syncDialog.getController().loadSettings(mainWindow.getSettings());
        }

        syncDialog.setVisible(true);
        // Marks that the next applyTo has to push the settings to the dialog's controller.
        syncPending = true;
    }

}
