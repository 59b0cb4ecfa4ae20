/*
 * Edits the SOCKS proxy settings of a SessionConfig: an enable checkbox, host, port with a
 * default-port button, and a help note. Every field and the note are enabled only while the
 * checkbox is selected. The checkbox itself is not added here, so the owning panel must place it,
 * as RemoteAttachPanel does. loadSettings copies all three values in, while saveSettings writes
 * host and port, and isValid checks them, only when the proxy is enabled.
 */
package com.zendeno.frontend.dialogs.remote;

import com.welneria.framework.gui.DialogParent;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.NumberField;
import com.welneria.framework.gui.text.PlainTextField;
import com.welneria.remote.ui.ConnectionUtil;
import com.welneria.remote.ui.ProxyType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.SessionConfig;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SocksProxyPanel extends JPanel {

	private JCheckBox enableCheckBox;
	private JTextField hostField;
	private NumberField portSpinner;
	private JButton detectButton;
	private JLabel portLabel;

	private boolean compact;

	public SocksProxyPanel(boolean compact) {
		this.compact = compact;
		createComponents();
		layoutComponents();
	}

	private void createComponents() {
		portLabel = new JLabel(FrontendMessages.getMessage("socks.port.label"));
		enableCheckBox = new JCheckBox(FrontendMessages.getMessage("use.socks.proxy.checkbox"));
		hostField = new PlainTextField();
		// The port field is five columns wide, starts at 1080, and its default-port button is
		// created with the same 1080.
		portSpinner= new NumberField(5);
		portSpinner.setText(String.valueOf(1080));

		detectButton = ConnectionUtil.createDefaultPortButton(portSpinner, 1080);
	}

	public JLabel getPortLabel() {
		return portLabel;
	}

	public JCheckBox getEnableCheckBox() {
		return enableCheckBox;
	}

	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, gap 10", "[grow]"));

		add(wrapComponent(hostField), "split, growx");
		// In the non-compact layout the note follows the host field on the same row; in the
		// compact layout it comes last, after the detect button.
		if (!compact) {
			addSocksNote();
		}
		add(wrapComponent(portLabel));
		add(wrapComponent(portSpinner));
		add(wrapComponent(detectButton));

		if (compact) {
			addSocksNote();
		}
	}

	private void addSocksNote() {
		add(wrapComponent(new HelpLabel(FrontendMessages.getText("ssh.connection.socks",
				"SSH tunnel and Socks proxy can be used together. In that case, the SSH tunnel is tunneled again through the Socks proxy."),
				new JComponent[]{enableCheckBox, hostField, portSpinner, detectButton})));
	}

	private Component wrapComponent(JComponent comp) {
		// Each wrapped component is enabled only while enableCheckBox is selected.
		return EdtRunner.bindToToggle(comp, enableCheckBox);
	}

	public void loadSettings(SessionConfig sc) {
		enableCheckBox.setSelected(sc.isSocksEnabled());
		hostField.setText(sc.getSocksHost());
		portSpinner.setText(String.valueOf(sc.getSocksPort()));
	}

	public void saveSettings(SessionConfig sc) {
		sc.setSocksEnabled(enableCheckBox.isSelected());
		if (enableCheckBox.isSelected()) {
			sc.setSocksHost(hostField.getText());
			// parseInt throws NumberFormatException on empty or non-numeric text; when the proxy
			// is disabled, host and port in sc keep their previous values.
			sc.setSocksPort(Integer.parseInt(portSpinner.getText()));
		}
	}

	public boolean isValid(DialogParent panel) {
		if (enableCheckBox.isSelected()) {
			// A disabled proxy always counts as valid.
			if (!ConnectionUtil.validateHostAndPort(hostField, portSpinner, ProxyType.SOCKS, panel)) {
				return false;
			}
		}

		return true;
	}
}
