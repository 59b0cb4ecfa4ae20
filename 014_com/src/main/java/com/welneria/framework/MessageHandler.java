/*
 * Callback contract for reporting a captioned message at one of three severity levels.
 */
package com.welneria.framework;

public interface MessageHandler {
    enum Level2 { INFO, WARNING, ERROR }

    void report(String caption, String text, Level2 level);
}
