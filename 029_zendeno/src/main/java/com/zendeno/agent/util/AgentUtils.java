package com.zendeno.agent.util;

/**
 * Helpers shared by the agent side and the command-line programs.
 */
public class AgentUtils {

    /**
     * A server that talks to its client over stdin and stdout watches the processes that started it,
     * so that it ends when they are gone; that needs a parent process to watch.
     */
    public static boolean shouldWatchParentProcesses() {
        return ProcessHandle.current().parent().isPresent();
    }
}
