// Stand-in for the installer runtime's com.install4j.api.windows.WinEnvVars (not the real product): only the members this project calls.
package com.install4j.api.windows;

import com.install4j.api.Util;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class WinEnvVars {

    private WinEnvVars() {
    }

    /**
     * The environment of this process.
     */
    public static Properties getenv() {
        Properties properties = new Properties();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue());
        }
        return properties;
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }

    /**
     * Puts the directory in front of the user's PATH in the registry, for processes started
     * later.
     */
    public static void prependToUserPath(String directory) throws IOException {
        if (!Util.isWindows()) {
            throw new IOException("the user PATH can only be changed on Windows");
        }
        Object current = WinRegistry.getValue(RegistryRoot.HKEY_CURRENT_USER, "Environment", "Path");
        String path = current instanceof String text && !text.isEmpty() ? directory + ";" + text : directory;
        if (!WinRegistry.setValue(RegistryRoot.HKEY_CURRENT_USER, "Environment", "Path", path)) {
            throw new IOException("could not write the user PATH");
        }
    }
}
