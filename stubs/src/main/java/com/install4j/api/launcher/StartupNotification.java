// Stand-in for the installer runtime's com.install4j.api.launcher.StartupNotification (not the real product): only the members this project calls.
package com.install4j.api.launcher;

/**
 * Lets a running single-instance application hear about later starts. The stand-in launcher
 * keeps no single instance, so the listener is registered but never called.
 */
public class StartupNotification {

    private static volatile Listener listener;

    private StartupNotification() {
    }

    public static void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }

    public interface Listener {
        void startupPerformed(String parameters);
    }
}
