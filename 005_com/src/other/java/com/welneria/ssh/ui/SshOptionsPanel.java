package com.welneria.ssh.ui;

import com.welneria.framework.gui.Buttons;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.TunnelMode;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** Panel for defining the options for an SSH connection. */
public class SshOptionsPanel extends AbstractWizardPage {

	/** Key used for saving whether or not hosts are verified */
	public static final String VERIFY_HOSTS_KEY = "verifyHosts";
	/** Key within the properties to save */
	private static final String OPTIONS_KEY = "sshOptions";

	/** Creates the options panel
	 * @param wizard wizard using the panel */
	public SshOptionsPanel(SshTunnelWizard wizard) {
		super(wizard, OPTIONS_KEY);
		initialize();
	}

	/** Loads the panel's values from the config. */
	@Override
	protected void loadConfig(SshConfig config) {
		verifyHostsBox.setSelected(config.isVerifyHosts());
		knownHostsField.setText(config.getKnownHosts());
	}

	/** Saves the panel's values to the config. */
	@Override
	protected void saveConfig(SshConfig config) {
		config.setVerifyHosts(verifyHostsBox.isSelected());
		config.setKnownHosts(knownHostsField.getText().trim());
	}

	/** Gets the page's title. */
	@Override
	protected String getTitle() {
		return Messages.getString("ssh.options.label");
	}

	/** Creates the form components */
	@Override
	protected void createComponents() {
		super.createComponents();
		verifyHostsBox = new JCheckBox(Messages.getString("verify.hosts.label"));
		verifyHostsBox.setName(VERIFY_HOSTS_KEY);
		knownHostsField = new BasePanel();
		browseButton = Buttons.createSquareButton();
		tunnelHint = new MessageLabel(Messages.getString("known.hosts.tunnel.label"));
	}

	/** Adds the event listeners */
	@Override
	protected void addListeners() {
		super.addListeners();

		browseButton.addActionListener(_ -> browseKnownHosts());
	}

	/** Displays the file browsing dialog and assigns the selected file, if any. */
	private void browseKnownHosts() {
		// The chooser opens in ~/.ssh, or in the home directory if that does not exist. This panel
		// does not remember the last directory used.
		File defaultKnownHosts = new File(System.getProperty("user.home"), ".ssh");
		if (!defaultKnownHosts.exists()) {
			defaultKnownHosts = defaultKnownHosts.getParentFile();
		}
		FileChooser chooser = FileChooser.create().parent(getDialogOwner()).currentDirectory(defaultKnownHosts);

		if (chooser.select()) {
			knownHostsField.setText(chooser.getSelectedFile().getPath());
		}
	}

	/** Refreshes the interface. */
	@Override
	public void refresh() {
		super.refresh();
		// The hint is shown for every tunnel mode except DIRECT.
		tunnelHint.setVisible(getWizard().getConfig().getTunnelMode()!=TunnelMode.DIRECT);
	}

	/** Validates the panel's values. */
	@Override
	public boolean validatePage() {
		// A known hosts file is required only when host verification is checked. The base page
		// validation runs only after that check passes.
		return (!verifyHostsBox.isSelected()
				|| validateField(OPTIONS_KEY, knownHostsField, Messages.getString("enter.known.hosts.file.alert")))
				&& super.validatePage();
	}

	/** Creates the main panel.
	 * @return panel with the appropriate components for user input */
	@Override
	protected JPanel createPanel() {
		JPanel mainPanel = new JPanel(new MigLayout(
				// Layout Constraints
				"insets 0, wrap",
				// Column constraints
				"[][grow]"));
		mainPanel.add(new MessageLabel(Messages.getString("verify.host.keys.label")), "spanx, growx, wrap para");
		mainPanel.add(verifyHostsBox, "spanx");

		// Indents the dependent rows under the checkbox by the theme's gap size.
		String gapConstraint = "gapleft " + ThemeColors.gapSize;
		// The label, field, browse button and hint are enabled only while the checkbox is
		// selected.
		mainPanel.add(SwingLafUtils.bindEnabled(new JLabel(Messages.getString("known.hosts.file.label")),
				verifyHostsBox), gapConstraint);

		mainPanel.add(SwingLafUtils.bindEnabled(knownHostsField, verifyHostsBox), "growx, split");
		mainPanel.add(SwingLafUtils.bindEnabled(browseButton, verifyHostsBox), "gapleft 0, wrap para");
		mainPanel.add(SwingLafUtils.bindEnabled(tunnelHint, verifyHostsBox), "spanx, growx, " + gapConstraint);

		return mainPanel;
	}

	/** Checkbox for verifying the hosts against known hosts */
	private JCheckBox verifyHostsBox;
	/** Field for the known hosts file */
	private JTextField knownHostsField;
	/** Button for browsing for a known_hosts file */
	private JButton browseButton;
	/** Hint label */
	private MessageLabel tunnelHint;
}
