// Stand-in for the installer runtime's com.install4j.api.windows.WinFileSystem (not the real product): only the members this project calls.
package com.install4j.api.windows;

import java.io.File;

/**
 * Windows folders, read from the environment that Windows sets for each process. On other
 * platforms the variables are missing and null is returned.
 */
public class WinFileSystem {

    private WinFileSystem() {
    }

    private static File fromEnv(String name) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? null : new File(value);
    }

    public static File getProgramFilesDirectory() {
        File dir = fromEnv("ProgramW6432");
        return dir != null ? dir : fromEnv("ProgramFiles");
    }

    public static File getWindowsDirectory() {
        File dir = fromEnv("SystemRoot");
        return dir != null ? dir : fromEnv("windir");
    }

    /**
     * @param allUsers whether the folder of all users is wanted; not used for the folders here,
     *                 which exist per user only
     */
    public static File getSpecialFolder(SpecialFolder folder, boolean allUsers) {
        return fromEnv(folder.getEnvironmentVariable());
    }
}
