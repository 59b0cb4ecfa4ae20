/*
 * Loads a Windows helper library on demand and forwards calls to it. Every native call is guarded
 * by loadNativeLibrary. When the library cannot be used, the methods return null, the input path
 * or false instead.
 */
package com.zendeno.attach;

import com.install4j.runtime.installer.platform.win32.Registry;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.agent.util.AnsiSupport;

import java.io.File;

/**
 * Provides helper methods for the Java process on the Windows platform.
 *
 */
public class Win32Helper { 

    private static boolean loaded = false;

    public static final int RESULT_FAILURE = 0; 
    public static final int RESULT_SUCCESS = 1;

    /**
     * Synchronized so the DLL is loaded only once. On other platforms it returns false, and if
     * System.load throws, loaded stays false.
     */
    public synchronized static boolean loadNativeLibrary() {
        if (!loaded && AnsiSupport.isWindows()) {
            File dir = ProfilerPaths.resolvePlatformDir(SystemEnvironment.isSupportedArch());
            System.load(new File(dir, "winhelper.dll").getAbsolutePath());
            loaded = true;
        }
        return loaded;
    }

    private native static String getShortPathName0(String f);
    private native static String getWindowsDirectory0();
    private native static boolean executeElevated0(String file, String args, String directory, int sw);

    /**
     * @return the Windows directory, or null if the native library is not available
     */
    public static String getWindowsDirectory() {
        if (loadNativeLibrary()) {
            return getWindowsDirectory0();
        }
        return null;
    }
    
    public static String getShortPath(String longPath) {
        // A null path, a missing library or any Throwable from the native call all give back the
        // long path unchanged.
        if (longPath != null && loadNativeLibrary()) {
            try {
                return getShortPathName0(longPath);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
        return longPath;
    }

    public static boolean isWindowsVistaOrLater() {
        try {
            // Reads the first three characters of os.version: "6.1" gives 6.1, which is at least
            // 6, so the result is true; a shorter or non-numeric value falls into the catch and
            // gives false.
            return AnsiSupport.isWindows() &&
                Double.parseDouble(System.getProperty("os.version", "1.0").substring(0, 3)) >= 6;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUacDisabled() {
        if (!isWindowsVistaOrLater()) {
            return false;
        }
        Object data = Registry.getValue(3,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "EnableLUA", 0);
        // True only when the value read is an Integer equal to 0; missing or non-Integer data
        // gives false.
        return data instanceof Integer && ((Integer) data).intValue() == 0;
    }

    public static boolean executeElevated(String file, String args, String directory, int sw) {
        if (isWindowsVistaOrLater() && loadNativeLibrary()) {
            // A null args string is sent to the native call as an empty string.
            if (args == null) {
                args = "";
            }
            return executeElevated0(file, args, directory, sw);
        }
        return false;
    }
}
