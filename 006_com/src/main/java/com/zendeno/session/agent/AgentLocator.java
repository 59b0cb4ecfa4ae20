package com.zendeno.session.agent;

import java.io.File;

/**
 * Where the profiling agent of this installation lies. The launcher registers the agent jar once
 * its install directories are resolved, before any session is started.
 */
public class AgentLocator {

    private static volatile File agentJar;

    private AgentLocator() {
    }

    public static void registerAgent(File jar) {
        agentJar = jar;
    }
}
