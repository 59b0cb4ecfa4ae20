/*
 * Wraps Windows-only native helpers for the short path name, the Windows directory, the temp
 * directory and running a program elevated, together with checks of the OS version and UAC. The
 * helper library is loaded lazily and only once, and only on Windows. Elsewhere each wrapper falls
 * back to null, the unchanged input or false.
 */
package com.zendeno.attach;

import com.install4j.runtime.installer.platform.win32.Registry;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.platform.PlatformDetector;

import java.io.File;

public class Win32Helper
{

    private native static String getShortPathName0(String path);

    private native static String getWindowsDirectory0();

    private native static String getTempDir0();

    private native static boolean executeElevated0(String file, String parameters, String workingDirectory, int showMode);

    private static boolean libraryLoaded = false;

    public static final int MODE_DISABLED = 0;

    public static final int MODE_ENABLED = 1;

    /**
     * Loads winhelper.dll from the platform bin directory on the first call on Windows. It returns
     * false on every call on other systems, which is what the wrappers test.
     */
    public synchronized static boolean loadNativeLibrary()
    {
        if (!libraryLoaded && EncodingUtil.isWindows()) {
            File dir = AgentJar.getPlatformBinDir(PlatformDetector.isCurrentArch64());
            File libFile = new File(dir, "winhelper.dll");
            System.load(libFile.getAbsolutePath());
            libraryLoaded = true;
        }
        return libraryLoaded;
    }

    public static String getWindowsDirectory() {
        return loadNativeLibrary() ? getWindowsDirectory0() : null;
    }

    public static String getTempDir() {
        return loadNativeLibrary() ? getTempDir0() : null;
    }

    /**
     * Falls back to the input name if it is null, if the library is unavailable, or if the native
     * call throws.
     */
    public static String toShortPath(String filename) {
        if (filename == null || !loadNativeLibrary()) {
            return filename;
        }
        try {
            return getShortPathName0(filename);
        } catch (Throwable error) {
            error.printStackTrace();
            return filename;
        }
    }

    /**
     * Parses the first three characters of os.version. "6.1" gives 6.1 and "10.0" gives "10.",
     * which is 10.0, so both count. "5.1" does not. A version shorter than three characters
     * throws, and the result is false.
     */
    public static boolean isVistaOrLater() {
        try {
            boolean win32 = EncodingUtil.isWindows();
            String versionString = System.getProperty("os.version", "1.0").substring(0, 3);
            return win32 && Double.parseDouble(versionString) >= 6.0;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True only on Vista or later, and only when the EnableLUA registry value reads as the Integer
     * 0. A missing value or one of another type gives false.
     */
    public static boolean isUacDisabled() {
        if (!isVistaOrLater()) {
            return false;
        }
        final String REG_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System";
        final String VALUE_NAME = "EnableLUA";
        Object action = Registry.getValue(3, REG_PATH, VALUE_NAME, 0);
        return (action instanceof Integer && (Integer)action == 0);
    }

    /**
     * A null parameters string becomes empty before the native call. Returns false without trying
     * when the OS is older than Vista or the library is not loaded.
     */
    public static boolean executeElevated(String file, String parameters, String workingDirectory, int showMode) {
        if (isVistaOrLater() && loadNativeLibrary()) {
            if (parameters == null) {
                parameters = "";
            }
            return executeElevated0(file, parameters, workingDirectory, showMode);
        }

        return false;
    }

}
