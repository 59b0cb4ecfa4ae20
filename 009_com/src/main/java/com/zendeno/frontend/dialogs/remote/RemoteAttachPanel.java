/*
 * Builds the remote attach connection form: the inherited connection panel plus a SOCKS proxy
 * section, a DirectTunnelPanel tunnel section and a RemoteAttachConfig tunnel model. The
 * connection types are limited to SSH unless unsecure connections are allowed. loadConfig and
 * saveConfig let the superclass handle its fields, then pass the same config, cast to
 * SessionConfig, to the SOCKS panel. validateInput checks the SOCKS section before the inherited
 * checks. The local, SSH and direct help texts fill in the default port and the agent directory.
 */
package com.zendeno.frontend.dialogs.remote;

import com.welneria.framework.gui.DialogParent;
import com.welneria.remote.config.ConnectionConfig;
import com.welneria.remote.config.ConnectionType;
import com.welneria.remote.config.TunnelConfig;
import com.welneria.remote.ui.ConnectionPanel;
import com.welneria.remote.ui.TunnelSection;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.attach.RemoteAttachConfig;

import java.util.EnumSet;

public class RemoteAttachPanel extends ConnectionPanel {

	private final boolean allowUnsecure;

	private SocksProxyPanel socksPanel;

	public RemoteAttachPanel(ConnectionPanel.LayoutMode layoutMode, boolean fullWizard) {
		// Unencrypted connection types are offered only when the system property
		// zendeno.configureUnsecureConnections is true.
		this(null, layoutMode, fullWizard, Boolean.getBoolean("zendeno.configureUnsecureConnections"));
	}

	public RemoteAttachPanel(
		DialogParent parent,
		ConnectionPanel.LayoutMode layoutMode,
		boolean fullWizard,
		boolean allowUnsecure
	) {
		super(parent, layoutMode, fullWizard);
		this.allowUnsecure = allowUnsecure;
		// initPanel() is called only after allowUnsecure is assigned, so overrides reached from it
		// read the final flag.
		initPanel();
	}

	@Override
	protected boolean isStandalone() {
		return false;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// COMPACT layout mode switches the SOCKS panel to its compact arrangement, and the SOCKS
		// panel's port label is handed to registerLabel together with the inherited labels.
		socksPanel = new SocksProxyPanel(getLayoutMode() == ConnectionPanel.LayoutMode.COMPACT);
		registerLabel(socksPanel.getPortLabel());
	}

	@Override
	protected EnumSet<ConnectionType> getConnectionTypes() {
		if (allowUnsecure) {
			return super.getConnectionTypes();
		} else {
			// Without allowUnsecure, SSH is the only type offered, whatever the superclass would
			// list.
			return EnumSet.of(ConnectionType.SSH);
		}
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		// The checkbox starts a new row, and the proxy fields follow in a growx cell.
		add(socksPanel.getEnableCheckBox(), "newline");
		add(socksPanel, "growx");
	}

	@Override
	protected void onLinkClicked(String linkTarget) {
		// linkTarget is ignored, so any link opens FILES_URL; the #download anchor in the direct
		// help text is the only link in these texts.
		Util.showUrl(FrontendApplication.FILES_URL);
	}

	//~ Methods ----------------------------------------------------------------

	@Override
	protected String getPortLabelText() {
		return FrontendMessages.getMessage("profiling.port.label");
	}

	@Override
	protected int getDefaultPort() {
		return 8849;
	}

	@Override
	protected TunnelConfig createTunnelConfig() {
		return new RemoteAttachConfig();
	}

	@Override
	protected TunnelSection createTunnelSection() {
		return new DirectTunnelPanel(isFullWizard());
	}

	@Override
	protected String getLocalHelpText() {
		// {0} is filled with 8849, the same value getDefaultPort returns.
		return FrontendMessages.buildHtml("remote.attach.connection.local", "The profiling port must be the "
				+ "same port that has been added to the <tt>-agentpath=port=&lt;nnnn&gt;</tt> VM "
				+ "parameter. If no port argument has been specified in the VM parameter, the "
				+ "default port {0} must be entered.").format(8849);
	}

	@Override
	protected String getSshHelpText() {
		return FrontendMessages.buildHtml("remote.attach.connection.ssh", "The profiling agent setup on the remote side "
				+ "can be done automatically on all supported non-Windows platforms. The profiling agent "
				+ "will be installed in <tt>{0,comment:directory path}</tt><p>If the profiling agent is already "
				+ "loaded in the target JVM, you can configure a specific profiling port.</p>")
				.format("$HOME/.zendeno15");
	}

	@Override
	protected String getDirectHelpText() {
		String text = FrontendMessages.getText("remote.attach.connection.direct", "<b>Attention:</b> Do not use this connection type unless you "
				+ "have secured the connection yourself, for example, through a VPN. <b>Data in transit will not be encrypted</b> with this "
				+ "connection type.<p>If the profiling agent is not yet loaded in the target JVM, <a href=\"#download\">download</a>"
				+ " the ZendeNo archive, extract it on the remote machine and execute</p><p>&#160;&#160;<b>bin/jpenable</b></p><p>"
				+ "to prepare the JVM for profiling. Use the -a &lt;IP&gt; option to bind to a non-loopback address.</p><p>Take note of the "
				+ "assigned profiling port printed by jpenable and enter it here.</p><p>If the connection "
				+ "times out, check local, intermediate and remote firewalls. To circumvent firewalls, you "
				+ "can set up an SSH tunnel.</p>");

		if (getLayoutMode() == ConnectionPanel.LayoutMode.COMPACT) {
			// In compact mode the regex removes anchor tags but keeps their text, so <a
			// href="#download">download</a> becomes plain download and no link is shown.
			return text.replaceAll("<a[^>]+>(.*?)</a>", "$1");
		} else {
			return text;
		}
	}

	@Override
	public void loadConfig(ConnectionConfig config) {
		super.loadConfig(config);

		// The cast requires a SessionConfig; the SOCKS settings are read from the same object the
		// superclass just loaded.
		SessionConfig sc = (SessionConfig) config;
		socksPanel.loadSettings(sc);
	}

	@Override
	public void saveConfig(ConnectionConfig config) {
		super.saveConfig(config);

		SessionConfig sc = (SessionConfig) config;
		socksPanel.saveSettings(sc);
	}

	@Override
	public boolean validateInput() {
		// A failing SOCKS check returns false before the inherited validation runs at all.
		if (!socksPanel.isValid(getDialogParent())) {
			return false;
		}

		return super.validateInput();
	}
}
