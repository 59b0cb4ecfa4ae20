// Stand-in for the IDE's log, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.diagnostic;

public class Logger {
    private final java.util.logging.Logger log;

    private Logger(String category) {
        log = java.util.logging.Logger.getLogger(category);
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger("#" + cl.getName());
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void error(Throwable t) {
        log.log(java.util.logging.Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    public void error(String message) {
        log.severe(message);
    }

    public void error(String message, Throwable t) {
        log.log(java.util.logging.Level.SEVERE, message, t);
    }
}
