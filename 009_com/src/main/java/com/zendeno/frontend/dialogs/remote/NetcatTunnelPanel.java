/*
 * Edits the tunnel part of a remote attach configuration by adding an attach-mode choice to the
 * inherited SSH tunnel fields. The ATTACH button enables a netcat checkbox, and the MANUAL button
 * enables the inherited components passed through decorate. loadConfig and saveConfig let the
 * superclass handle its own fields first, then copy the mode and netcat flag to or from a
 * RemoteAttachConfig. Validation of the inherited fields is skipped while ATTACH is selected.
 */
package com.zendeno.frontend.dialogs.remote;

import com.welneria.framework.gui.DialogParent;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.Gaps;
import com.welneria.framework.gui.HelpSupport;
import com.welneria.framework.gui.RadioGroup;
import com.welneria.remote.config.TunnelConfig;
import com.welneria.remote.ui.SshTunnelPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.attach.AttachMode;
import com.zendeno.model.attach.RemoteAttachConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class NetcatTunnelPanel extends SshTunnelPanel {

	private RadioGroup<AttachMode> modeSelector;
	private JCheckBox netcatCheckBox;

	@Override
	protected int getDefaultPort() {
		return 8849;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// One button exists per AttachMode value, but layoutComponents adds only the ATTACH and
		// MANUAL buttons to the panel.
		modeSelector = new RadioGroup<AttachMode>(AttachMode.values());
		netcatCheckBox = new JCheckBox(FrontendMessages.getMessage("use.netcat.checkbox"));
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		modeSelector.setLabel("");
		modeSelector.addButton(this, AttachMode.ATTACH, "spanx, split 2");

		// The netcat checkbox is enabled only while the ATTACH button is selected, and it is
		// indented one nested step beneath it with its help text.
		HelpSupport.addWithHelp(EdtRunner.bindToToggle(netcatCheckBox, modeSelector.getButton(AttachMode.ATTACH)), "spanx, gapleft " + Gaps.NESTED_INDENT,
				this, FrontendMessages.getText("netcat.info", "When SSH port forwarding is disabled on the target host, ZendeNo can tunnel " +
				"its communication with the remote host though a custom netcat-like executable." +
				"<p>If ZendeNo detects this problem during a connection, it will tell you to enable this option.</p>"));

		modeSelector.addButton(this, AttachMode.MANUAL, "spanx, split 2");
	}

	@Override
	protected String getPortConstraints() {
		return "newline, gapleft " + Gaps.INDENT;
	}

	@Override
	protected <T extends JComponent> T decorate(T comp) {
		// Components passed through decorate are bound to the MANUAL button, so they are enabled
		// only while manual mode is selected.
		return EdtRunner.bindToToggle(comp, modeSelector.getButton(AttachMode.MANUAL));
	}

	@Override
	public void loadConfig(TunnelConfig config) {
		super.loadConfig(config);

		// This cast throws ClassCastException unless config is a RemoteAttachConfig, which
		// RemoteAttachPanel.createTunnelConfig supplies.
		RemoteAttachConfig rac = (RemoteAttachConfig) config;
		modeSelector.setSelected(rac.getMode());
		netcatCheckBox.setSelected(rac.isNetcat());
	}

	@Override
	public void saveConfig(TunnelConfig config) {
		super.saveConfig(config);

		RemoteAttachConfig rac = (RemoteAttachConfig) config;
		rac.setMode(modeSelector.getSelected());
		rac.setNetcat(netcatCheckBox.isSelected());
	}

    //------------------------------------------------------------------------------------------------

	@Override
	public boolean validateInput(DialogParent panel) {
		// In ATTACH mode the superclass checks are skipped entirely and the input counts as valid.
		return modeSelector.isSelected(AttachMode.ATTACH) || super.validateInput(panel);
	}

	//~ Methods ----------------------------------------------------------------

	@Override
	protected String getPortLabelText() {
		return "Profiling port:";
	}
}
