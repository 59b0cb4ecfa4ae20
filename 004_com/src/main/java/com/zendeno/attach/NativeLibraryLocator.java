package com.zendeno.attach;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;

/**
 * Sets up a helper process that is started to attach to a VM: reads the settings that the starting
 * process hands over as system properties, loads the native agent library whose natives the attach
 * classes use, and reports a failure through the output and the exit status.
 */
public class NativeLibraryLocator {
    /**
     * Whether the attach runs as the user of the target VM; set by initialize from
     * -Dzendeno.attachImpersonate=true.
     */
    public static boolean attachOptions;

    private NativeLibraryLocator() {
    }

    public static void initialize() {
        // Without the property the base directory stays the one the agent classes were loaded from.
        String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null) {
            AgentEnvironment.setBaseDir(new File(baseDir));
        }
        attachOptions = Boolean.getBoolean("zendeno.attachImpersonate");
    }

    /**
     * The directory of the native library for this platform, or null while no base directory is
     * known.
     */
    public static File getNativeLibraryDirectory() {
        if (AgentEnvironment.getAgentBaseDir() == null) {
            return null;
        }
        return new File(AgentEnvironment.getLibraryPath(AgentEnvironment.LIBRARY_NAME_JVMTI, true)).getParentFile();
    }

    public static void loadLibrary() {
        System.load(AgentEnvironment.getLibraryPath(AgentEnvironment.LIBRARY_NAME_JVMTI, true));
    }

    /**
     * The starting process reads the helper's output, so the failure is printed there before the
     * helper exits with status 1.
     */
    public static void handleException(Throwable t) {
        t.printStackTrace();
        System.exit(1);
    }
}
