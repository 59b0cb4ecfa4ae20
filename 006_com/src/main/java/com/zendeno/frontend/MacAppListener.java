/*
 * Handles the Quit and About events of the macOS application menu.
 */
package com.zendeno.frontend;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DialogOwner;
import com.zendeno.frontend.window.AboutDialog;

class MacAppListener extends ApplicationAdapter {
	/**
	 * Marking quit unhandled keeps the system from quitting on its own; the application's exit
	 * routine decides instead.
	 */
	public void handleQuit(ApplicationEvent applicationevent) {
		applicationevent.setHandled(false);
		FrontendApplication frontendapplication = FrontendApplication.getInstance();
		frontendapplication.exit(AppFrame.getMainFrame(), false);
	}

	public void handleAbout(ApplicationEvent applicationevent) {
		// Marking About handled suppresses the default box, so only this AboutDialog appears.
		applicationevent.setHandled(true);
		DialogOwner dialogowner = new DialogOwner(AppFrame.getRootFrame());
		AboutDialog aboutdialog = new AboutDialog(dialogowner);
		aboutdialog.setVisible(true);
	}
}
