/*
 * Startup modes offered by the setup wizard; each pairs a localized label, shown through toString,
 * with the agent option appended to a script's command line, which WAIT leaves null.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.frontend.FrontendMessages;

public enum StartupMode {
    WAIT(FrontendMessages.getMessage("startup.mode.wait"), null),
    NOWAIT(FrontendMessages.getMessage("startup.mode.nowait"), "nowait"),
    OFFLINE(FrontendMessages.getMessage("startup.mode.offline"), "offline");

    private final String displayName;
    private final String argument;

    StartupMode(String displayName, String argument) {
        this.displayName = displayName;
        this.argument = argument;
    }

    public String getArgument() {
        return argument;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
