package com.zendeno.frontend.sessionsettings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * listener that lays out the hint label again when the options panel is resized.
 */
class ConfigSyncResizeListener extends ComponentAdapter {

	final ConfigSyncOptionsPanel owner;


	ConfigSyncResizeListener(ConfigSyncOptionsPanel owner) {
		this.owner = owner;
	}


	@Override
	public void componentResized(ComponentEvent e) {
		owner.hintLabel.invalidate();
		owner.validate();
	}
}
