/*
 * Lets the user choose whether the profiling agent gets its settings when the GUI connects or from
 * a config file that must already exist on the remote computer at startup. For the startup case it
 * also collects the remote config directory and a synchronization method, which come from a
 * SyncActionPanel. createComponents builds the controls and buildPanel lays them out. onShown
 * fills the sync panel from the wizard's session config, actionPerformed checks the input before
 * Next, and applySettings writes the choices back into a session config.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.application.SyncActionPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ConfigSyncPage extends ConfigFileUtil {
	private JTextField configDirField;
	/**
	 * Radio group whose APPLY_AT_STARTUP button is the control the directory field and the sync
	 * panel are bound to in buildPanel.
	 */
	private EnumRadioButtonGroup<SyncMode> modeSelector;
	private SyncActionPanel syncSettings;

	/**
	 * Set as the Swing component name of configDirField, so the field can be looked up by this
	 * name.
	 */
	public static final String CONFIG_DIR_FIELD_NAME = "configDir";

	public static final String className = ConfigSyncPage.class.getName();

	@Override
	public String getIndexLabel() {
		return FrontendMessages.getMessage("config.synchronization.index.label");
	}

	public ConfigSyncPage(IntegrationWizard wizard) {
		super(wizard, className);
		initialize();
	}

	@Override
	protected String getTitle() {
		return FrontendMessages.getMessage("choose..profiling.settings.synchronization");
	}

	/**
	 * Trimmed, so input made only of blanks yields "" and counts as missing in actionPerformed.
	 */
	public String getConfigDir() {
		return configDirField.getText().trim();
	}

	public boolean isCopyMode() {
		return syncSettings.isCopyMode();
	}

	public boolean isSshMode() {
		return syncSettings.isSshMode();
	}

	public File getTargetDirectory() {
		return syncSettings.getTargetDirectory();
	}

	public String getSshValue() {
		return syncSettings.getSshValue();
	}

	public boolean isCommandMode() {
		return syncSettings.isCommandMode();
	}

	public String getCommand() {
		return syncSettings.getCommand();
	}

	/**
	 * The sync panel saves its own settings first; the remote config directory is written only in
	 * SSH mode, so in copy or command mode the session's stored directory is left as it was.
	 */
	public void applySettings(SessionConfig2 sessionConfig2) {
		syncSettings.saveToSession(sessionConfig2);
		if (syncSettings.isSshMode()) {
			sessionConfig2.setRemoteConfigDir(getConfigDir());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Checks run only for Next while startup mode is selected; Back, other events and
		// apply-on-connect mode go straight to the superclass. Returning before
		// super.actionPerformed keeps the wizard on this page.
		if (e.getSource() == nextButton && modeSelector.isSelected(SyncMode.APPLY_AT_STARTUP)) {
			if (configDirField.getText().trim().length() == 0) {
				DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("enter.remote.config.file.alert"), null, 0);
				configDirField.requestFocus();
				return;
			}
			// The sync panel's own validation runs only after the directory check has passed, and
			// a failure also keeps the page from advancing.
			if (!syncSettings.validateInput()) {
				return;
			}
		}

		super.actionPerformed(e);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		configDirField = new JTextField();
		configDirField.setName(CONFIG_DIR_FIELD_NAME);
		modeSelector = new EnumRadioButtonGroup<SyncMode>(SyncMode.values());
		syncSettings = new SyncActionPanel(true);
	}

	@Override
	public void onShown() {
		super.onShown();
		// Runs on every showing, so the panel reloads its values from the session config each time
		// the page appears.
		syncSettings.loadFromSession(getWizard().getPlatformPadding().getSessionConfig());
	}

	@Override
	public JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
		// When isOpenJ9Jvm() is true, both modes are offered and the attach explanation is shown.
		// Otherwise the radio group is never added to the panel and APPLY_AT_STARTUP is
		// preselected, so the startup-only controls can still be used.
		boolean gapLeft = getWizard().isOpenJ9Jvm();
		panel.add(new MessageLabel(confirmDelete(gapLeft)), "spanx, growx");

		String gap;
		if (gapLeft) {
			gap = ", gapleft " + ThemeColors.GAP;
			modeSelector.addTo(panel, "spanx");
		} else {
			gap = "";
			modeSelector.select(SyncMode.APPLY_AT_STARTUP);
		}

		// Through bindEnabled, the label is tied to configDirField, while the field and the sync
		// panel are tied to the APPLY_AT_STARTUP button.
		panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("config.directory.on.remote")), configDirField), "id txt, " + gap);
		panel.add(SwingLafUtils.bindEnabled(configDirField, modeSelector.getButton(SyncMode.APPLY_AT_STARTUP)), "growx");
		panel.add(SwingLafUtils.bindEnabled(syncSettings, modeSelector.getButton(SyncMode.APPLY_AT_STARTUP)), "growx, spanx" + gap);

		return panel;
	}

	/**
	 * Returns the introductory text: the attach variant when the flag is true, the startup variant
	 * otherwise. Each variant falls back to its built-in English text through getText.
	 */
	private String confirmDelete(boolean attach) {
		if (attach) {
			return FrontendMessages.getText("config.sync.attach",
					"The profiling agent can receive its profiling settings when the connection is made from the ZendeNo GUI.\n\n" +
							"However, class retransformations can take a lot of time. For fast connections, you can specify the configuration at startup.");
		} else {
			return FrontendMessages.getText("config.sync.startup",
					"The profiling agent has to know the profiling settings at startup. Since you have chosen not to wait for a " +
							"connection from the GUI, the config file has to be present on the remote computer.\n\n" +
							"Please choose where the config file will be located on the remote computer and how you would like to synchronize " +
							"it when the profiling settings are changed.");
		}
	}

	@Override
	public boolean runConsole(Console console) throws UserCanceledException {
		return true;
	}

	/**
	 * Always false when the radio group is hidden, since startup mode is preselected in that
	 * branch of buildPanel.
	 */
	public boolean isApplyOnConnect() {
		return modeSelector.isSelected(SyncMode.APPLY_ON_CONNECT);
	}

	/**
	 * The labels are looked up once, when the enum is initialized, and toString returns them, so
	 * converting a constant to a string yields its localized label.
	 */
	public enum SyncMode {
		APPLY_ON_CONNECT(FrontendMessages.getMessage("config.mode.apply.on.connect")),
		APPLY_AT_STARTUP(FrontendMessages.getMessage("config.mode.apply.at.startup"));

		private final String label;

		SyncMode(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
