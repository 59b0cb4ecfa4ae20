package com.apple.eawt;

import java.awt.Desktop;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Apple's com.apple.eawt.Application (macOS application menu, not served by any
 * registry). It maps onto java.awt.Desktop: the About and Quit items of the application menu are
 * passed to the registered ApplicationListeners where the platform supports them; elsewhere the
 * calls do nothing.
 */
public class Application {
    private static Application instance;

    private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<>();
    private boolean aboutEnabled;

    public static synchronized Application getApplication() {
        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
                ApplicationEvent event = new ApplicationEvent(this);
                for (ApplicationListener l : listeners) {
                    l.handleQuit(event);
                }
                // A quit left unhandled is up to the application, which exits through its own path.
                if (event.isHandled()) {
                    response.performQuit();
                } else {
                    response.cancelQuit();
                }
            });
        }
        installAboutHandler();
    }

    public void addAboutMenuItem() {
        aboutEnabled = true;
        installAboutHandler();
    }

    public void removePreferencesMenuItem() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(null);
        }
    }

    private void installAboutHandler() {
        if (!aboutEnabled || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            return;
        }
        Desktop.getDesktop().setAboutHandler(e -> {
            ApplicationEvent event = new ApplicationEvent(this);
            for (ApplicationListener l : listeners) {
                l.handleAbout(event);
            }
        });
    }
}
