/*
 * Wizard page for the SSH host of a tunnel: it edits the first hop of the config and, when the
 * dialog is SSH enabled, the exit port through a helper panel. A config with no hops is edited
 * through a new entry whose key file is detected, and saving appends that entry. Advancing needs a
 * valid host, then a valid port, then whatever the base page checks.
 */
package com.welneria.ssh.ui;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.listener.Identifier;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.SshHostEntry;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The form that allows the user to enter their preference for SSH settings.
 */
public class SshFormPanel extends AbstractTunnelPage {
	private static final String FORM_ID = SshFormPanel.class.getName();
	private SshHostPanel hostPanel;
	private ExitHostHelper portPanel;

	/**
	 * Creates a new phase.
	 * 
	 * @param wizard
	 *            the parent wizard.
	 */
	public SshFormPanel(SshTunnelWizard wizard) {
		super(wizard, FORM_ID);
		buildPage();
	}

	@Override
	protected String getSummary() {
		return Messages.getString("configure.ssh.host.label");
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		hostPanel = new SshHostPanel();
		portPanel = getContext().showOverlay();
	}

	@Override
	protected JPanel createPanel() {
		JPanel container = new JPanel(new MigLayout("insets 0", "[grow]"));
		container.add(new MessageLabel(getContext().getHelpKey()), "growx, wrap para");
		container.add(hostPanel, "growx");
		if (isSshEnabled()) {
			// The port panel is nested inside the host panel rather than the container, and only
			// when SSH is enabled.
			hostPanel.add(portPanel, "newline para, spanx");
		}
		return container;

	}

	@Override
	protected void loadFrom(SshConfig config) {
		hostPanel.loadSettings(getTunnel(config));
		if (isSshEnabled()) {
			portPanel.loadPort(config);
		}
	}

	@Override
	protected void saveTo(SshConfig config) {
		// Runs before getTunnel, so the hop fetched below comes from the normalized list.
		config.normalizePath("127.0.0.1");

		SshHostEntry tunnel = getTunnel(config);
		hostPanel.saveSettings(tunnel);
		// getTunnel returns a detached new entry when the list is empty, so it must be added here
		// or the edits would be lost.
		if (config.getHops().isEmpty()) {
			config.getHops().add(tunnel);
		}
		if (isSshEnabled()) {
			portPanel.savePort(config);
		}
	}

	@Override
	public boolean canAdvance() {
		return validateHost() &&
				(!isSshEnabled() || portPanel.validatePort(this)) &&
				super.canAdvance();
	}

	private boolean validateHost() {
		// Settings are copied into a scratch entry, so validating leaves the config untouched.
		SshHostEntry entry = new SshHostEntry();
		hostPanel.saveSettings(entry);
		Identifier identifier = entry.validate();
		if (!identifier.isResolved()) {
			// If the page is not on screen, navigate to it first so the warning and the focused
			// field are visible.
			if (!isShowing()) {
				navigateTo(FORM_ID);
			}
			Dialogs.getInstance().showMessage(this, identifier.getLabel(), null, JOptionPane.WARNING_MESSAGE);
			hostPanel.focusField(identifier.getDescription());
			return false;
		}
		return true;
	}

	private SshHostEntry getTunnel(SshConfig config) {
		List<SshHostEntry> tunnels = config.getHops();
		SshHostEntry tunnel;
		if (tunnels.size() == 0) {
			tunnel = new SshHostEntry();
			tunnel.detectKeyFile();
		} else {
			tunnel = tunnels.get(0);
		}
		return tunnel;
	}
}
