// Stand-in for the installer runtime's com.install4j.runtime.launcher.util.LauncherUtil (not the real product): only the members this project calls.
package com.install4j.runtime.launcher.util;

import java.io.File;

public class LauncherUtil {

    private LauncherUtil() {
    }

    /**
     * Makes the file readable by all users; returns whether that worked.
     */
    public static boolean setWorldReadable(File file) {
        return file.setReadable(true, false);
    }
}
