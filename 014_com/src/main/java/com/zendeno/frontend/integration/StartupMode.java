package com.zendeno.frontend.integration;

/**
 * Each mode pairs a display label with an optional extra argument.
 */
public enum StartupMode
{

    /**
     * The profiled application waits for a connection from the ZendeNo GUI.
     */
    WAIT("Wait for a connection from the ZendeNo GUI", null),

    /**
     * The application will startup immediately, without waiting for the ZendeNo GUI to connect.
     */
    NOWAIT("Startup immediately, connect later with the ZendeNo GUI", "nowait"),

    /**
     * The application will be started in offline profiling mode.
     * The ZendeNo GUI cannot connect.
     */
    OFFLINE("Profile offline, ZendeNo GUI cannot connect", "offline");

    private StartupMode(String description, String argument) {
        this.description = description;
        this.argument = argument;
    }

    /**
     * Returns the additional argument that is required if this startup mode is used.
     * @return the argument, null if no argument required
     */
    public String getArgument() {
        return argument;
    }

    /**
     * @return a human-readable label
     */
    public String toString() {
        return description;
    }

    /**
     * Set only in the constructor.
     */
    private String description;
    private String argument;

}
