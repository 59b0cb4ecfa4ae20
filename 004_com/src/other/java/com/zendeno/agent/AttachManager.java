/*
 * Switches the agent into attach mode and loads an optional native library, printing any load
 * failure, then starts the agent with the given options.
 */
package com.zendeno.agent;

public class AttachManager {

    public static boolean attachMode = false;

    static void init(String pipLibraryPath, String options) {
        attachMode = true;

        if (pipLibraryPath != null) {
            try {
                System.load(pipLibraryPath);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        Agent.vmInit(true, options);
    }
}
