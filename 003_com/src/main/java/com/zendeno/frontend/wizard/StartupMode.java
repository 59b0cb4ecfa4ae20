package com.zendeno.frontend.wizard;

import com.zendeno.frontend.integration.Messages;

public enum StartupMode {
    /**
     * WAIT has no argument, so callers add nothing to the agent options for it.
     */
    WAIT(Messages.getString("startup.mode.wait"), null),
    NOWAIT(Messages.getString("startup.mode.nowait"), "nowait"),
    OFFLINE(Messages.getString("startup.mode.offline"), "offline");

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
