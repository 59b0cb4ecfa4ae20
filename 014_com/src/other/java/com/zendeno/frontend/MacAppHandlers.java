/*
 * Registers quit, about and preferences callbacks with VersionSpecificHelper and routes each one
 * to the frontend application or the active window.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.CascadingFrame;
import com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper;
import com.zendeno.frontend.views.AboutDialog;

import java.awt.event.ActionEvent;

public class MacAppHandlers {
    public static void initialize() {

    }

    public static void configureMacHandlers() {
        VersionSpecificHelper.setMacHandleQuit(false);
        VersionSpecificHelper.setMacQuitHandler(MacAppHandlers::handleQuit);
        VersionSpecificHelper.setMacAboutHandler(MacAppHandlers::showAbout);
        VersionSpecificHelper.setMacPreferencesHandler(MacAppHandlers::showPreferences);
    }

    private static void showAbout() {
        AboutDialog dialog = new AboutDialog(CascadingFrame.getActiveWindow());
        dialog.setVisible(true);
    }

    private static void showPreferences() {
        // Does nothing when no session frame is active; otherwise it fires that frame's
        // preferences action with the active window as the event source.
        SessionFrame sessionFrame = FrontendApplication.getInstance().getActiveFrame();
        if (sessionFrame != null)
            sessionFrame.getPreferencesAction().actionPerformed(new ActionEvent(CascadingFrame.getActiveWindow(), 0, ""));
    }

    private static void handleQuit() {
        // Quit requests go through the application's requestQuit, with the active window as
        // parent.
        FrontendApplication.getInstance().requestQuit(CascadingFrame.getActiveWindow(), false);
    }
}
