/*
 * Registers the macOS application-menu handlers for Quit, About and Preferences through the
 * install4j helper. In a headless environment the HeadlessException is swallowed, so no handlers
 * are registered. Each handler uses the currently active window as its parent or event source.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper;
import com.zendeno.frontend.menu.AboutDialog;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

public class MacAppHandlers {
    public static void installMacHandlers() {
        try {
            VersionSpecificHelper.setMacHandleQuit(false);
            VersionSpecificHelper.setMacQuitHandler(MacAppHandlers::quit);
            VersionSpecificHelper.setMacAboutHandler(MacAppHandlers::showAboutDialog);
            VersionSpecificHelper.setMacPreferencesHandler(MacAppHandlers::showPreferences);
        } catch (HeadlessException ignored) {
        }
    }

    private static void showAboutDialog() {
        new AboutDialog(BaseFrame.getActiveWindow()).setVisible(true);
    }

    private static void showPreferences() {
        FrontendContext currentWindow = FrontendApplication.getInstance().getCurrentWindow();
        // Preferences do nothing unless the application has a current window, whose preferences
        // action receives a synthetic event.
        if (currentWindow != null) {
            currentWindow.getPreferencesAction().actionPerformed(new ActionEvent(BaseFrame.getActiveWindow(), 0, ""));
        }
    }

    private static void quit() {
        // Quit goes through the application's normal exit path with the active window as parent.
        FrontendApplication.getInstance().exitApplication(BaseFrame.getActiveWindow(), false);
    }

    public static void noop() {
    }
}
