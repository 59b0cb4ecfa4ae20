/*
 * Wizard page for host key checking, with a checkbox to verify hosts and a known-hosts file path
 * with a browse button. loadStep and saveStep copy both values to and from the RemoteConfig, and
 * the path is trimmed on save. The path is required only while verification is on. Each time the
 * page is activated, a note is shown unless the tunnel mode is DIRECT.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.widgets.FormTextField;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelMode;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Editor for advanced SSH options.
 */
public class SshOptionsPanel extends SshStepEditor {
	public static final String VERIFY_HOSTS_NAME = "verifyHostsCheckboxName";
	public static final String KNOWN_HOSTS_NAME = "knownHostsTextFieldName";
	/**
	 * Serves as the page name and as the field id passed to checkFieldNotEmpty.
	 */
	private static final String OPTIONS_NAME = "sshOptions";

	private JCheckBox verifyHostsCheckBox;
	private JTextField knownHostsField;
	private JButton browseButton;
	private MultiLineLabel tunnelNote;

	public SshOptionsPanel(SshTunnelWizard wizard) {
		super(wizard, OPTIONS_NAME);
		initPage();
	}

	@Override
	protected void loadStep(RemoteConfig config) {
		verifyHostsCheckBox.setSelected(config.isVerifyHosts());
		knownHostsField.setText(config.getKnownHosts());
	}

	@Override
	protected void saveStep(RemoteConfig config) {
		config.setVerifyHosts(verifyHostsCheckBox.isSelected());
		// Trimmed, so stray spaces around the path are not stored.
		config.setKnownHosts(knownHostsField.getText().trim());
	}

	@Override
	protected String getPageTitle() {
		return SshMessages.getString("ssh.options.label");
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		verifyHostsCheckBox = new JCheckBox(SshMessages.getString("verify.hosts.label"));
		verifyHostsCheckBox.setName(VERIFY_HOSTS_NAME);
		knownHostsField = new FormTextField();
		knownHostsField.setName(KNOWN_HOSTS_NAME);
		browseButton = ButtonFactory.createBrowseButton();
		tunnelNote = new MultiLineLabel(SshMessages.getString("known.hosts.tunnel.label"));
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		browseButton.addActionListener(e -> {
			// Starts in ~/.ssh, or in the home folder when ~/.ssh does not exist; unlike the key
			// file chooser, no folder is remembered between clicks.
			File defaultDirectory = new File(System.getProperty("user.home"), ".ssh");

			if (!defaultDirectory.exists()) {
				defaultDirectory = defaultDirectory.getParentFile();
			}

			FileChooser chooser = FileChooser.create()
					.parent(getOwnerWindow())
					.currentDirectory(defaultDirectory);
			
			if (chooser.select()) {
				knownHostsField.setText(chooser.getSelectedFile().getPath());
			}
		});
	}

	@Override
	public void pageActivated() {
		super.pageActivated();
		// Rechecked on each activation, so it reflects the tunnel mode at the time the page is
		// shown.
		tunnelNote.setVisible(getConfig().getConfig().getTunnelMode() != TunnelMode.DIRECT);
	}

	@Override
	public boolean isPageValid() {
		// Fails only when the checkbox is selected and checkFieldNotEmpty rejects the known-hosts
		// field; with the checkbox off, the path is not checked.
		if (!(!verifyHostsCheckBox.isSelected() || checkFieldNotEmpty(OPTIONS_NAME, knownHostsField, SshMessages.getString("enter.known.hosts.file.alert")))) {
			return false;
		}
		return super.isPageValid();
	}

	@Override
	protected JPanel createContentPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		HelpText.addWithHelp(verifyHostsCheckBox, "spanx", panel, SshMessages.getString("verify.host.keys.label"));
		// The same left gap indents the file row and the note.
		String gapLeft = "gapleft " + TextColors.INDENT_GAP;
		panel.add(ComponentUtil.enabledBy(new JLabel(SshMessages.getString("known.hosts.file.label")), verifyHostsCheckBox), gapLeft);
		panel.add(ComponentUtil.enabledBy(knownHostsField, verifyHostsCheckBox), "growx, split");
		panel.add(ComponentUtil.enabledBy(browseButton, verifyHostsCheckBox), "gapleft 0, wrap para");
		// hidemode 3 lets the hidden note take no space.
		panel.add(ComponentUtil.enabledBy(tunnelNote, verifyHostsCheckBox), "hidemode 3, spanx, growx, " + gapLeft);
		return panel;
	}
}
