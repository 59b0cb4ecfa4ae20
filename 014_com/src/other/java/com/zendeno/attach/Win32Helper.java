/*
 * Loads winhelper.dll once from the native base directory on Windows and wraps its functions with
 * fallbacks. If the DLL is unavailable, the Windows directory comes back as null, a short path as
 * its input, and elevated execution as false. It also detects Windows Vista or later from
 * os.version and reads the EnableLUA policy from the registry.
 */
package com.zendeno.attach;

import com.install4j.runtime.installer.platform.win32.Registry;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.platform.PlatformUtils;

import java.io.File;

public class Win32Helper {

    private static boolean loaded = false;

    public static final int MODE_DEFAULT = 0, MODE_ALTERNATE = 1;

    /**
     * Synchronized, so the DLL is loaded at most once. Off Windows it returns false without
     * loading. If System.load throws, loaded stays false and the next call tries again.
     */
    public synchronized static boolean ensureLoaded() {
        if (!loaded && FileContentReader.isWindows()) {
            File nativeBase = AttachPaths.resolveAgainstBase(PlatformUtils.hasKnownArch());
            System.load(new File(nativeBase, "winhelper.dll").getAbsolutePath());
            loaded = true;
        }
        return loaded;
    }

    private static native String getShortPathName0(String longPath);

    private static native String getWindowsDirectory0();

    private static native boolean executeElevated0(String file, String parameters, String verb, int mode);

    public static String getWindowsDirectory() {
        if (ensureLoaded()) {
            return getWindowsDirectory0();
        }
        return null;
    }

    /**
     * Returns the input unchanged when it is null, when the DLL is not loaded, or when the native
     * call throws.
     */
    public static String getShortPath(String longPath) {
        if (longPath != null && ensureLoaded()) {
            try {
                return getShortPathName0(longPath);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return longPath;
    }

    /**
     * Reads the first three characters of os.version: "10.0" gives "10.", which parses as 10.0,
     * and "6.1" gives 6.1. Both are at least 6.0. A shorter version string throws and yields
     * false.
     */
    public static boolean isVistaOrLater() {
        try {
            return FileContentReader.isWindows() && Double.parseDouble(System.getProperty("os.version", "1.0").substring(0, 3)) >= 6.0;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isUacDisabled() {
        if (!isVistaOrLater()) {
            return false;
        }
        // True only when EnableLUA is present as the Integer 0; a missing or non-integer value
        // gives false.
        Object result = Registry.getValue(3, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "EnableLUA", 0);
        return result instanceof Integer && ((Integer) result) == 0;
    }

    /**
     * A null parameters string is passed as an empty one. Before Vista, or without the DLL, this
     * returns false without calling the native.
     */
    public static boolean executeElevated(String file, String parameters, String workingDir, int commandShowStatus) {
        if (isVistaOrLater() && ensureLoaded()) {
            return executeElevated0(file, parameters == null ? "" : parameters, workingDir, commandShowStatus);
        }
        return false;
    }

}
