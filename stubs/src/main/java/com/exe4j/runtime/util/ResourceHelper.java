// Stand-in for the installer runtime's com.exe4j.runtime.util.ResourceHelper (not the real product): only the members this project calls.
package com.exe4j.runtime.util;

import java.io.File;

/**
 * Knows the installation's runtime directory (".install4j" below the installation directory).
 * Unless set, it is taken below the working directory.
 */
public class ResourceHelper {

    private static volatile File runtimeDir;

    private ResourceHelper() {
    }

    public static void setRuntimeDir(File dir) {
        runtimeDir = dir;
    }

    public static File getRuntimeDir() {
        File dir = runtimeDir;
        return dir != null ? dir : new File(System.getProperty("user.dir"), ".install4j");
    }
}
