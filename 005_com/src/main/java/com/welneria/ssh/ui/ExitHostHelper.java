package com.welneria.ssh.ui;

import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.gui.PortField;
import com.welneria.ssh.config.SshConfig;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that edits the port of the exit host.
 */
public abstract class ExitHostHelper extends JPanel {
	public static final String PORT_NAME = "port";
	private PortField port;
	private JButton defaultPortButton;

	/**
	 * Creates a new panel to edit the exit host port.
	 */
	public ExitHostHelper() {
		// initFields() calls the abstract getDefaultPort() before the subclass's own fields are
		// initialized.
		initFields();
		layoutFields();
	}

	protected abstract String getLabelText();

	protected abstract int getDefaultPort();

	protected PortField getPortField() {
		return port;
	}

	protected JButton getDefaultButton() {
		return defaultPortButton;
	}

	protected void initFields() {
		port = new PortField(6);
		port.setName(PORT_NAME);
		defaultPortButton = FormValidation.createResetButton(port, getDefaultPort());
	}

	protected void layoutFields() {
		setLayout(new MigLayout("insets 0, wrap", "[]"));
		add(new JLabel(getLabelText()), "spanx, split");
		add(port);
		add(defaultPortButton);
	}

	public void loadPort(SshConfig options) {
		// The port is shown as stored, including 0.
		port.setText(String.valueOf(options.getPort()));
	}

	public void savePort(SshConfig options) {
		// parseInt throws on an empty or non-numeric field, so validatePort() must pass first.
		options.setPort(Integer.parseInt(port.getText()));
	}

	/**
	 * 
	 * @param handler
	 *            receiver of invalid data messages.
	 * @return true if all data is valid.
	 */
	public boolean validatePort(InvalidDataHandler handler) {
		boolean valid = FormValidation.validatePort(port, HostKind.GENERIC, handler);
		return valid;
	}
}
