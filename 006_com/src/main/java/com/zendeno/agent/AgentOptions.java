package com.zendeno.agent;

/**
 * Options of the local connection between frontend and agent that are set with system properties.
 */
public class AgentOptions {
    /**
     * With "zendeno.randomPort" set to true, the frontend picks a random free local port for the
     * agent it starts instead of handing out ports one after the other.
     */
    private static final boolean RANDOM_PORT = Boolean.getBoolean("zendeno.randomPort");

    private AgentOptions() {
    }

    public static boolean useRandomPort() {
        return RANDOM_PORT;
    }
}
