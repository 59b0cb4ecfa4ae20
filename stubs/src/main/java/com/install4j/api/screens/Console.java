// Stand-in for the installer runtime's com.install4j.api.screens.Console (not the real product): only the members this project calls.
package com.install4j.api.screens;

import com.install4j.api.context.UserCanceledException;

/**
 * Text console for console-mode installers and command line tools.
 */
public interface Console {

    void println(Object value);

    void println();

    /**
     * Lists the options and returns the index chosen. Each option can be picked by its number or,
     * when keys are given, by its key. An empty answer picks the default; -1 as default means
     * there is none.
     */
    int askOption(String message, String[] descriptions, String[] keys, int defaultValue,
                  boolean allowNoSelection, boolean oneLinePerOption) throws UserCanceledException;

    int askOption(String message, String[] descriptions, String[] keys, int defaultValue) throws UserCanceledException;

    String askString(String message, String defaultValue) throws UserCanceledException;

    boolean askYesNo(String message, boolean defaultValue) throws UserCanceledException;

    boolean askOkCancel(String message) throws UserCanceledException;

    boolean askOkCancel(String message, boolean defaultValue) throws UserCanceledException;

    void waitForEnter() throws UserCanceledException;

    /**
     * Prints a long text page by page.
     */
    void more(String text) throws UserCanceledException;
}
