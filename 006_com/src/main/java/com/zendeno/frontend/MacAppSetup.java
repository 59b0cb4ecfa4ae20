/*
 * Registers the macOS menu listener, removes Preferences, adds About, and leaves quit handling to
 * that listener rather than MacFileAssociations.
 */
package com.zendeno.frontend;

import com.apple.eawt.Application;
import com.install4j.runtime.installer.platform.macos.MacFileAssociations;

public class MacAppSetup {
	public static void installMacHandlers() {
		Application.getApplication().addApplicationListener(
				new MacAppListener());
		Application.getApplication().removePreferencesMenuItem();
		Application.getApplication().addAboutMenuItem();
		MacFileAssociations.setHandleQuit(false);
	}
}
