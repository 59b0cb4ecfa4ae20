// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.Logger (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper;

/**
 * Installer log. With no installer log file, entries go to standard error.
 */
public class Logger {
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    public void error(Object source, String message) {
        System.err.println((source == null ? "" : source + ": ") + message);
    }
}
