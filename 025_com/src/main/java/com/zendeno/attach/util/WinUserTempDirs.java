/*
 * Finds Windows user temp directories that contain hsperfdata_ subdirectories, where HotSpot JVMs
 * publish their perf data. The constructor reads the .DEFAULT user's temp setting as a fallback,
 * then for each profile SID under ProfileList reads TMP or TEMP from that user's Environment key,
 * expands %USERPROFILE% and %systemroot% case-insensitively, and keeps the result if it holds such
 * a subdirectory. Errors are swallowed and printed only when the zendeno.debugAttachUserDirs
 * property is true, so the set can be empty.
 */
package com.zendeno.attach.util;

import com.install4j.runtime.installer.platform.win32.Registry;
import com.zendeno.attach.Win32Helper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinUserTempDirs {
    private static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttachUserDirs");
    private static final String PROFILE_LIST_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
    private static final String DEFAULT_TEMP_DIR = "%USERPROFILE%\\AppData\\Local\\Temp";
    private static final String ENVIRONMENT_KEY = "\\Environment";

    public static WinUserTempDirs getInstance() {
        // Created on the first call and reused by later ones.
        if (instance == null) instance = new WinUserTempDirs();
        return instance;
    }

    private static WinUserTempDirs instance;

    private Set<String> userTempDirs;
    private String fallbackTemp;

    public WinUserTempDirs() {
        userTempDirs = new HashSet<String>();
        try {
            // fallbackTemp is still null during this call, so the .DEFAULT lookup itself falls
            // back to DEFAULT_TEMP_DIR when it has neither TMP nor TEMP.
            fallbackTemp = lookupTempDir(".DEFAULT");
            // root 3 holds the profile list, root 4 the per-user environment keys
            String[] userSids = Registry.enumSubKeys(3, PROFILE_LIST_KEY, 0);
            if (userSids != null) {
                for (String validSid : userSids) {
                    try {
                        // Errors for one SID are caught inside the loop so the remaining profiles
                        // are still scanned.
                        String temp = resolveTempDir(validSid, Registry.getValue(3, PROFILE_LIST_KEY + "\\" + validSid, "ProfileImagePath", 0));
                        // only keep temp dirs that contain JVM perf data directories
                        if (containsHsperfData(temp)) userTempDirs.add(temp);
                    } catch (Throwable e) {
                        logError(e);
                    }
                }
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    private static volatile String systemRoot;

    private static String getSystemRoot() {
        // The Windows directory is looked up once and cached; a null result is looked up again on
        // the next call.
        if (systemRoot == null) systemRoot = Win32Helper.getWindowsDirectory();
        return systemRoot;
    }

    /**
     * True only when tempDir is a directory with at least one subdirectory whose name starts with
     * hsperfdata_; any error counts as false.
     */
    public static boolean containsHsperfData(String tempDir) {
        try {
            File tempFile = new File(tempDir);
            if (tempFile.isDirectory()) {
                File[] files = tempFile.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory() && f.getName().startsWith("hsperfdata_")) return true;
                    }
                }
            }
        } catch (Throwable e) {
            logError(e);
        }
        return false;
    }

    private static void logError(Throwable e) {
        if (debugAttach) e.printStackTrace();
    }

    private String resolveTempDir(String sid, Object profileImagePath) {
        String tempDir = lookupTempDir(sid);
        // Without a profile path, %USERPROFILE% stays in the string unexpanded.
        if (profileImagePath != null) tempDir = replaceLiteral(tempDir, "%USERPROFILE%", profileImagePath.toString());
        String systemRoot = getSystemRoot();
        if (systemRoot != null) tempDir = replaceLiteral(tempDir, "%systemroot%", systemRoot);
        return tempDir;
    }

    public static String replaceLiteral(String target, String replaceSequence, String replacement) {
        // LITERAL keeps '%' from being read as regex syntax, and quoteReplacement keeps
        // backslashes in paths literal, e.g. "%SystemRoot%\TEMP" with "C:\Windows" gives
        // "C:\Windows\TEMP".
        return Pattern.compile(replaceSequence, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(target).replaceAll(Matcher.quoteReplacement(replacement));
    }

    private String lookupTempDir(String sid) {
        // TMP takes precedence over TEMP, then the .DEFAULT result, then the built-in default.
        Object tempDir = Registry.getValue(4, sid + ENVIRONMENT_KEY, "TMP", 0);
        if (tempDir == null) {
            tempDir = Registry.getValue(4, sid + ENVIRONMENT_KEY, "TEMP", 0);
            if (tempDir == null) tempDir = fallbackTemp == null ? DEFAULT_TEMP_DIR : fallbackTemp;
        }
        // The registry value may be any object, so it is turned into text with String.valueOf.
        return String.valueOf(tempDir);
    }

    public synchronized Set<String> getUserTempDirs() {
        return userTempDirs;
    }
}
