// Stand-in for the installer runtime's com.install4j.runtime.util.UserDirs (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import com.install4j.api.Util;

import java.io.File;

/**
 * Per-user directories for configuration and data, by the conventions of each platform.
 */
public class UserDirs {

    private UserDirs() {
    }

    /**
     * Whether the installer's native library, which asks Windows for these folders, is loaded.
     * It is not part of this build; the folders come from the environment instead.
     */
    public static boolean isI4jLibraryAvailable() {
        return false;
    }

    public static File getConfigDir() {
        String home = System.getProperty("user.home");
        if (Util.isWindows()) {
            return dirFromEnv("APPDATA", new File(home, "AppData\\Roaming"));
        }
        if (Util.isMacOS()) {
            return new File(home, "Library/Preferences");
        }
        return dirFromEnv("XDG_CONFIG_HOME", new File(home, ".config"));
    }

    public static File getDataDir() {
        String home = System.getProperty("user.home");
        if (Util.isWindows()) {
            return dirFromEnv("LOCALAPPDATA", new File(home, "AppData\\Local"));
        }
        if (Util.isMacOS()) {
            return new File(home, "Library/Application Support");
        }
        return dirFromEnv("XDG_DATA_HOME", new File(home, ".local/share"));
    }

    private static File dirFromEnv(String name, File fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : new File(value);
    }
}
