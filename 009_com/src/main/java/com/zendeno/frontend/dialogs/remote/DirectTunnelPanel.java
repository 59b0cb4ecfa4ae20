/*
 * Supplies a fixed, bordered, non-collapsible tunnel section with message-key header and
 * description, whose tunnel editor is a NetcatTunnelPanel and whose enabled state is fixed at
 * construction.
 */
package com.zendeno.frontend.dialogs.remote;

import com.welneria.remote.ui.SshTunnelPanel;
import com.welneria.remote.ui.TunnelSection;
import com.zendeno.model.ModelMessages;

public class DirectTunnelPanel extends TunnelSection {

	private boolean tunnelEnabled;

	public DirectTunnelPanel(boolean tunnelEnabled) {
		// Assigned before initSection() so overrides called during set-up read this value, not the
		// default false.
		this.tunnelEnabled = tunnelEnabled;

		initSection();
	}

	@Override
	public boolean isTunnelEnabled() {
		return tunnelEnabled;
	}

	@Override
	public SshTunnelPanel createTunnelPanel() {
		return new NetcatTunnelPanel();
	}

	@Override
	protected boolean isCollapsible() {
		return false;
	}

	@Override
	public String getHeader() {
		return ModelMessages.get("profiling.direct.tunnel.header.label");
	}

	@Override
	public String getDescription() {
		return ModelMessages.get("profiling.direct.tunnel.description.label");
	}

	@Override
	protected boolean hasBorder() {
		return true;
	}
}
