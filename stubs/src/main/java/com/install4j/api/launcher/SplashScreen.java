// Stand-in for the installer runtime's com.install4j.api.launcher.SplashScreen (not the real product): only the members this project calls.
package com.install4j.api.launcher;

/**
 * Messages for the launcher's splash screen. The stand-in launcher shows none, so writing fails
 * with a ConnectionException.
 */
public class SplashScreen {

    private SplashScreen() {
    }

    public static void writeMessage(String message) throws ConnectionException {
        throw new ConnectionException("no splash screen is showing");
    }

    public static class ConnectionException extends Exception {
        private static final long serialVersionUID = 1L;

        ConnectionException(String message) {
            super(message);
        }
    }
}
