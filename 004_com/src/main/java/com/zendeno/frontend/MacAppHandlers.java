/*
 * Connects the Quit, About and Preferences items of the macOS application menu to the frontend
 * through install4j's VersionSpecificHelper. registerHandlers is the only entry point and installs
 * all three handlers in one go.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper;
import com.zendeno.frontend.windows.AboutDialog;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

/**
 * Register handlers for application events in the MacOS menu bar.
 */
public class MacAppHandlers {

    /**
     * Registers the handlers
     */
    public static void registerHandlers() {
        // A HeadlessException is swallowed, so registration does nothing where no display is
        // available.
        try {
            VersionSpecificHelper.setMacHandleQuit(false);
            VersionSpecificHelper.setMacQuitHandler(MacAppHandlers::quit);
            VersionSpecificHelper.setMacAboutHandler(MacAppHandlers::showAbout);
            VersionSpecificHelper.setMacPreferencesHandler(MacAppHandlers::showPreferences);
        } catch (HeadlessException ignored) {
        }
    }

    private static void showAbout() {
        new AboutDialog(BaseFrame.getActiveWindow()).setVisible(true);
    }

    private static void showPreferences() {
        MainWindow mainWindow = FrontendApplication.getInstance().getMainWindow();
        // Before the main window exists, the Preferences item does nothing. Afterwards it reuses
        // the window's preferences action, with the active window as the event source.
        if (mainWindow != null)
            mainWindow.getPreferencesAction().actionPerformed(new ActionEvent(BaseFrame.getActiveWindow(), 0, ""));
    }

    private static void quit() {
        FrontendApplication.getInstance().exit(BaseFrame.getActiveWindow(), false);
    }

    /**
     * Does nothing.
     */
    public static void doNothing() {
    }

}
