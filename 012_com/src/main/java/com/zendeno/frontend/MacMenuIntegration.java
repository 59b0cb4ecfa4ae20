package com.zendeno.frontend;

import com.app.ui.CascadeFrame;
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Installs handlers for the Quit and About menu items of the macOS application menu.
 */
public class MacMenuIntegration {

    /**
     * An application listener that handles Quit and About events.
     */
    private static class QuitAboutListener extends ApplicationAdapter {

        /**
         * The quit menu item was selected. The event is left unhandled and
         * the application is asked to exit.
         */
        public void handleQuit(ApplicationEvent event) {
            // Leaving the quit event unhandled stops the platform from terminating on its own, so
            // exitApplication alone decides whether and when the application quits.
            event.setHandled(false);
            FrontendApplication.getInstance().exitApplication(FrontendApplication.getActiveWindow(), false);
        }

        /**
         * The about menu item was selected. Display the about dialog.
         */
        public void handleAbout(ApplicationEvent applicationEvent) {
            // Marking the event handled suppresses the platform's default About box, so only this
            // dialog is shown.
            applicationEvent.setHandled(true);
            new AboutDialog(new CascadeFrame.FrameBackedCascadeFrame(FrontendApplication.getActiveFrame())).setVisible(true);
        }

    }

    /**
     * Installs the Apple application listener, removes the Preferences menu
     * item and adds the About menu item.
     */
    public static void installMacMenu() {
        // One listener serves both Quit and About.
        Application.getApplication().addApplicationListener(new QuitAboutListener());
        Application.getApplication().removePreferencesMenuItem();
        Application.getApplication().addAboutMenuItem();
    }

}
