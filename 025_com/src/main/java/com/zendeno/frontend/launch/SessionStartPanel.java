/*
 * Edits a profiled JVM session's connection options, optional start and stop commands, action
 * buttons, a connection timeout and config synchronization options. createComponents must run
 * before buildLayout and addListeners, since both use the fields it sets. loadSettings,
 * validateSettings and saveSettings move values between these controls and a SessionConfig. The
 * config synchronization dialog is created on first use and kept. The configSyncShown flag records
 * whether it was opened since the last load, which decides whether its values are reloaded and
 * written back.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.undo.UndoTextField;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.SessionConfig;
import com.zendeno.settings3.Feature;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.launch.options.SessionConfigPanel;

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

public class SessionStartPanel extends AbstractSettingsPanel {
	/**
	 * Names given to controls with setName; each constant is applied to exactly one control in
	 * createComponents (DEFAULT_PORT_BUTTON_NAME goes to the reset button).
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
	 * Compact options panel that also receives the command rows, action-button row and timeout row
	 * in buildLayout; it is loaded first and validated first.
	 */
	private SessionConfigPanel optionsPanel;

	private JButton resetButton;

	/**
	 * Timeout shown next to a seconds label; the model has minimum 0, step 10 and no maximum.
	 */
	private SpinnerNumberModel timeoutModel;
	private JSpinner timeoutSpinner;

	private JCheckBox startCheckbox;
	private JTextField startCommandField;
	private JButton startCommandButton;
	private JCheckBox stopCheckbox;
	private JTextField stopCommandField;
	private JButton stopCommandButton;
	private ActionButtons actionButtons;
	private JButton configSyncButton;

	/**
	 * Start directory for the file chooser; set from the current command text before each browse,
	 * otherwise kept from an earlier browse.
	 */
	private File lastDirectory;
	/**
	 * Stays null until the sync button is first clicked, then is reused for the life of the panel.
	 */
	private ConfigSyncDialog configSyncDialog;
	/**
	 * True once the sync dialog was opened since the last loadSettings; it gates both writing the
	 * dialog's values in saveSettings and reloading them in showConfigSyncDialog.
	 */
	private boolean configSyncShown;

	public SessionStartPanel(PanelContext context) {
		super(context);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches by identity of the event source; both browse buttons share browseCommand,
		// each passing its own text field.
		Object source = e.getSource();
		if (source == startCommandButton)
			browseCommand(startCommandField);
		else if (source == stopCommandButton)
			browseCommand(stopCommandField);
		else if (source == configSyncButton)
			showConfigSyncDialog();
	}

	@Override
	public boolean validateSettings() {
		// Stops at the first failure, so only one error is reported: options panel, then start
		// command, then stop command, then action buttons.
		if (!optionsPanel.isInputValid())
			return false;
		// A command is only required while its checkbox is selected; text of only whitespace
		// counts as empty.
		if (startCheckbox.isSelected() && startCommandField.getText().trim().length() == 0) {
			invalidData(FrontendMessages.getMessage("enter.command.alert"), startCommandField);
			return false;
		}
		if (stopCheckbox.isSelected() && stopCommandField.getText().trim().length() == 0) {
			invalidData(FrontendMessages.getMessage("enter.stop.command.alert"), stopCommandField);
			return false;
		}
		return actionButtons.validate();
	}

	@Override
	public boolean saveSettings(SessionConfig sessionConfig, boolean saveOptions) {
		// The base class saves first; the options panel is written only when saveOptions is true,
		// while timeout and commands are always written.
		super.saveSettings(sessionConfig, saveOptions);
		if (saveOptions) {
			optionsPanel.save(sessionConfig);
		}
		sessionConfig.setTimeout(((Number) timeoutModel.getValue()).intValue());
		sessionConfig.setExecuteStartCommand(startCheckbox.isSelected());
		sessionConfig.setStartCommand(startCommandField.getText());
		sessionConfig.setExecuteStopCommand(stopCheckbox.isSelected());
		sessionConfig.setStopCommand(stopCommandField.getText());
		// Action button settings are written only for REMOTE_ATTACH sessions, although
		// loadSettings loads them for every type.
		if (sessionConfig.getConnectionType() == SessionType.REMOTE_ATTACH)
			actionButtons.save(sessionConfig);
		// If the sync dialog was not opened since loading, nothing from it is written.
		if (configSyncShown)
			configSyncDialog.getSyncPanel().saveSettings(sessionConfig);
		return true;
	}

	@Override
	public void loadSettings(SessionConfig sessionConfig) {
		super.loadSettings(sessionConfig);
		optionsPanel.load(sessionConfig);
		timeoutModel.setValue(sessionConfig.getTimeout());
		startCheckbox.setSelected(sessionConfig.isExecuteStartCommand());
		startCommandField.setText(sessionConfig.getStartCommand());
		stopCheckbox.setSelected(sessionConfig.isExecuteStopCommand());
		stopCommandField.setText(sessionConfig.getStopCommand());
		actionButtons.load(sessionConfig);
		// Resetting the flag means a later save skips the dialog unless it is opened again; an
		// existing dialog is still reloaded so it matches the new config.
		configSyncShown = false;
		if (configSyncDialog != null) {
			configSyncDialog.loadSettings(sessionConfig);
		}
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		startCheckbox = new JCheckBox(FrontendMessages.getMessage("execute.start.command.checkbox"));
		startCheckbox.setName(START_CHECKBOX_NAME);
		startCommandField = SwingLafUtils.bindEnabled(new UndoTextField(), startCheckbox);
		startCommandField.setName(START_COMMAND_FIELD_NAME);
		startCommandButton = SwingLafUtils.bindEnabled(ButtonFactory.createBrowseButton(), startCheckbox);
		startCommandButton.setName(START_COMMAND_BUTTON_NAME);

		stopCheckbox = new JCheckBox(FrontendMessages.getMessage("execute.stop.command.checkbox"));
		stopCheckbox.setName(STOP_CHECKBOX_NAME);
		stopCommandField = SwingLafUtils.bindEnabled(new UndoTextField(), stopCheckbox);
		stopCommandField.setName(STOP_COMMAND_FIELD_NAME);
		stopCommandButton = SwingLafUtils.bindEnabled(ButtonFactory.createBrowseButton(), stopCheckbox);
		stopCommandButton.setName(STOP_BUTTON_NAME);

		actionButtons = new ActionButtons(this);

		optionsPanel = new SessionConfigPanel(this, SessionConfigPanel.DisplayMode.COMPACT, true);

		resetButton = new JButton(FrontendMessages.getMessage("reset.default.action"));
		resetButton.setName(DEFAULT_PORT_BUTTON_NAME);

		// The no-argument model starts at 0 with no bounds; minimum 0 rules out negative timeouts
		// and each arrow click moves the value by 10.
		timeoutModel = new SpinnerNumberModel();
		timeoutModel.setMinimum(0);
		timeoutModel.setStepSize(10);
		timeoutSpinner = new JSpinner(timeoutModel);
		timeoutSpinner.setName(TIMEOUT_SPINNER_NAME);
		((JSpinner.DefaultEditor) timeoutSpinner.getEditor()).getTextField().setColumns(4);

		configSyncButton = new JButton(FrontendMessages.getMessage("config.synchronization.options.action"));
		configSyncButton.setName(CONFIG_SYNC_BUTTON_NAME);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		SwingLafUtils.addTitledBorder(this, FrontendMessages.getMessage("profiled.jvm.settings.title"));
		// A single growing column; each component gets its own constraints string.
		setLayout(new MigLayout("insets 0", "[grow]"));
		InfoPane infoPanel = new InfoPane(FrontendMessages.getText("remote.attach.info", "If you have not yet prepared a JVM for profiling, it is recommended to run an <a href=\"wizard\">integration wizard</a>. It will create the remote session for you."));
		add(infoPanel, "spanx");
		registerInfoPanel(infoPanel);
		add(infoPanel, "growx");
		add(optionsPanel, "newline para, growx");
		// The help text explains that an enabled start command gives ZendeNo control of the
		// process life cycle, including killing it on exit.
		addCommandRow(startCheckbox, startCommandField, startCommandButton,
				FrontendMessages.getText("session.application.start.command", "ZendeNo will execute this command before trying to connect to the profiled application. The output of that command will be displayed in a terminal window.<p>When activated, ZendeNo has full control over the life cycle of the profiled application. If the terminal window is closed, the stop button is clicked or ZendeNo is exited, the process will be killed.</p><p>Many application server integration wizards set the start command to a modified start script that loads the profiling agent.</p>"));
		addCommandRow(stopCheckbox, stopCommandField, stopCommandButton,
				FrontendMessages.getText("session.application.stop.command", "ZendeNo will execute this command when disconnecting from the profiled application. This happens. when the terminal window is closed, the stop button is clicked or ZendeNo is exited.<p>Many application server integration wizards set stop commands.</p>"));
		// These rows go into optionsPanel, not this panel, so they appear inside the options block
		// after the two command rows.
		optionsPanel.add(actionButtons.getCheckBox(), "newline");
		optionsPanel.add(actionButtons.getUrlField(), "growx, split");
		optionsPanel.add(actionButtons.getPanel());
		optionsPanel.add(new JLabel(FrontendMessages.getMessage("connection.timeout.label")), "newline");
		// split keeps the spinner, seconds label and sync button in one cell; gapleft push moves
		// the button to the right edge.
		optionsPanel.add(timeoutSpinner, "split");
		optionsPanel.add(new JLabel(FrontendMessages.getMessage("seconds.unit.label")), "gapleft unrel");
		optionsPanel.add(configSyncButton, "gapleft push");
	}

	/**
	 * Puts the checkbox on a new line, then the field with its browse button and a help label in
	 * one split cell; the label is bound to the checkbox with bindEnabled, like the field and
	 * button.
	 */
	private void addCommandRow(JCheckBox checkBox, JTextField commandField, JButton commandButton, String linkText) {
		optionsPanel.add(checkBox, "newline");
		JPanel fieldPanel = createFieldPanel(commandField, commandButton);
		optionsPanel.add(fieldPanel, "growx, split");
		HelpLabel fieldLabel = new HelpLabel(linkText, new JComponent[]{commandField, commandButton});
		optionsPanel.add(SwingLafUtils.bindEnabled(fieldLabel, checkBox));
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		resetButton.addActionListener(this);
		startCheckbox.addActionListener(this);
		startCommandButton.addActionListener(this);
		stopCheckbox.addActionListener(this);
		stopCommandButton.addActionListener(this);
		configSyncButton.addActionListener(this);
	}

	/**
	 * Example: text /opt/app/bin/start.sh -debug is cut at the first space to
	 * /opt/app/bin/start.sh, so the chooser opens in /opt/app/bin.
	 */
	private void browseCommand(JTextField commandTextField) {
		String commandStr = commandTextField.getText().trim();
		// start in the directory of the executable named in the current command
		if (commandStr.length() > 0) {
			if (commandStr.indexOf(' ') > -1)
				commandStr = commandStr.substring(0, commandStr.indexOf(' '));
			// Quotes become spaces and are trimmed off, so "/opt/app/start.sh" in quotes gives the
			// same path as unquoted.
			String fileNamePart = commandStr.replace('"', ' ').trim();
			// getParentFile yields null for a bare name such as start.sh, so the chooser then gets
			// no start directory.
			lastDirectory = new File(fileNamePart).getParentFile();
		}
		FileChooser dlg = FileChooser.create().parent(getOwnerWindow()).currentDirectory(lastDirectory)
				.title(FrontendMessages.getMessage("choose.script.or.executable.title"));
		// The field is overwritten only when select reports a choice; otherwise it keeps its text.
		if (dlg.select()) {
			String path = dlg.getSelectedFile().getPath();
			// Paths with a space are wrapped in quotes, e.g. /opt/my app/run.sh becomes "/opt/my
			// app/run.sh".
			if (path.indexOf(' ') > -1)
				path = '"' + path + '"';
			commandTextField.setText(path);
		}
	}

	private void showConfigSyncDialog() {
		com.zendeno.frontend.tags.PanelContext context = getSessionContext();
		// The informational notice appears only on the first click, just before the dialog is
		// created, and is shown with Feature.CONFIG_SYNC_WARNING.
		if (configSyncDialog == null) {
			DialogUtil
					.showMessage(this, FrontendMessages.getMessage("config.synchronization.not.required.alert"),
							FrontendMessages.getText("config.synchronization.not.required.message",
									"Note: Config synchronization is not required for Oracle 1.6 JVMs or higher\nif you select the \"Startup immediately\" option in the integration wizard\n" +
											"(corresponding to the \"nowait\" command line option).\n\nIn that case, the profiling settings are transmitted to the profiled JVM\n"
											+ "when you connect with the ZendeNo GUI."),
							JOptionPane.INFORMATION_MESSAGE, Feature.CONFIG_SYNC_WARNING);
			configSyncDialog = new ConfigSyncDialog(getOwnerWindow());
		}
		SessionConfig sessionConf = context.getSessionConf();
		// Loads from the session config only on the first opening since loadSettings, so edits
		// made in an earlier opening survive reopening.
		if (!configSyncShown)
			configSyncDialog.loadSettings(sessionConf);
		// Connection settings from the options panel are applied on every opening, so the dialog
		// reflects unsaved edits in this panel.
		configSyncDialog.getSyncPanel().applyConnectionSettings(optionsPanel.getConnectionSettings());
		configSyncDialog.setVisible(true);
		configSyncShown = true;
	}
}
