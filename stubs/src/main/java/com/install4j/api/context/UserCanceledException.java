// Stand-in for the installer runtime's com.install4j.api.context.UserCanceledException (not the real product): only the members this project calls.
package com.install4j.api.context;

/**
 * Thrown when the user cancels a dialog, prompt or download.
 */
public class UserCanceledException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserCanceledException() {
        super("canceled by the user");
    }
}
