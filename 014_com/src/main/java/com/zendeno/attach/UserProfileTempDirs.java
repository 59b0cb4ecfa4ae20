/*
 * Finds, for every Windows user profile in the registry, the temp directory that holds HotSpot
 * performance data, meaning a subdirectory whose name starts with hsperfdata_. The constructor
 * reads the .DEFAULT profile's temp directory first, then walks the ProfileList subkeys. For each
 * profile it resolves the TMP or TEMP environment value, expands %USERPROFILE% and %systemroot%,
 * and keeps the result only if it holds such a subdirectory. A failure in one profile is
 * swallowed, so the other profiles are still collected; stack traces are printed only when the
 * debug property is set.
 */
package com.zendeno.attach;

import com.install4j.runtime.installer.platform.win32.Registry;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UserProfileTempDirs {

    /**
     * Set from the zendeno.debugAttachUserDirs system property; when true, logIfDebug prints
     * swallowed stack traces.
     */
    private static final boolean debug = Boolean.getBoolean("zendeno.debugAttachUserDirs");

    private static final String PROFILE_LIST_KEY      = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
    private static final String DEFAULT_TEMP_PATH     = "%USERPROFILE%\\AppData\\Local\\Temp";
    private static final String ENV_SUBKEY            = "\\Environment";

    private static UserProfileTempDirs instance;
    
    /**
     * Builds the instance on the first call and returns the same one afterwards, so the registry
     * scan runs once per instance.
     */
    public static UserProfileTempDirs getInstance() {
        if (instance == null) {
            instance = new UserProfileTempDirs();
        }
        return instance;
    }

    /**
     * Profiles that resolve to the same path collapse to one entry, because this is a set.
     */
    private Set<String> profileDirs = new HashSet<String>();

    private String defaultTempDir;

    /**
     * Caches the Windows directory. If winhelper cannot be loaded the value stays null, and the
     * next call asks again.
     */
    private static volatile String systemRoot;

    private static String getSystemRoot() {
        if (systemRoot == null) {
            systemRoot = Win32Helper.getWindowsDirectory();
        }
        return systemRoot;
    }

    public UserProfileTempDirs() {
        try {
            // This must come before the profile loop, because readTempDir falls back to
            // defaultTempDir. While .DEFAULT itself is read the field is still null, so the
            // fallback there is DEFAULT_TEMP_PATH.
            defaultTempDir = readTempDir(".DEFAULT");
            String[] profileUids = Registry.enumSubKeys(3, PROFILE_LIST_KEY, 0);
            // A null subkey list leaves profileDirs empty.
            if (profileUids != null) {
                for (String uid : profileUids) {
                    try {
                        // ProfileImagePath may be missing; resolveTempDir then leaves
                        // %USERPROFILE% unexpanded, and the directory check will most likely fail.
                        Object profDir = Registry.getValue(3, PROFILE_LIST_KEY + "\\" + uid, "ProfileImagePath", 0);
                        String tempDir = resolveTempDir(uid, profDir);
                        if (hasJvmPerfData(tempDir)) {
                            profileDirs.add(tempDir);
                        }
                    }
                    catch (Throwable t) {
                        logIfDebug(t);
                    }
                }
            }
        }
        catch (Throwable t) {
            logIfDebug(t);
        }
    }
    
    /**
     * Returns true only when path is an existing directory with a direct child directory named
     * hsperfdata_*. If listFiles returns null or anything throws, the result is false.
     */
    public static boolean hasJvmPerfData(String path) {
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f: files) {
                        if (f.isDirectory() && f.getName().startsWith("hsperfdata_")) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
        catch (Throwable t) {
            logIfDebug(t);
            return false;
        }
    }

    private static void logIfDebug(Throwable t) {
        if (debug) {
            t.printStackTrace();
        }
    }

    private String resolveTempDir(String uid, Object profilePath) {
        String tempDir = readTempDir(uid);
        if (profilePath != null) {
            tempDir = replacePattern(tempDir, "%USERPROFILE%", profilePath.toString());
        }
        String systemRoot = getSystemRoot();
        if (systemRoot != null) {
            tempDir = replacePattern(tempDir, "%systemroot%", systemRoot);
        }
        return tempDir;
    }

    /**
     * Matches the pattern case-insensitively and literally, so "%SystemRoot%" matches
     * "%systemroot%". quoteReplacement keeps backslashes and $ in the replacement from being read
     * as group references.
     */
    public static String replacePattern(String s, String patternString, String replace) {
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        Matcher matcher = pattern.matcher(s);
        s = matcher.replaceAll(Matcher.quoteReplacement(replace));
        return s;
    }

    /**
     * Tries TMP, then TEMP, then the .DEFAULT value, then DEFAULT_TEMP_PATH. String.valueOf turns
     * whatever object the registry returns into text.
     */
    private String readTempDir(String uid) {
        Object tempDir = Registry.getValue(4, uid + ENV_SUBKEY, "TMP", 0);
        if (tempDir == null) {
            tempDir = Registry.getValue(4, uid + ENV_SUBKEY, "TEMP", 0);
            if (tempDir == null) {
                if (defaultTempDir == null) {
                    tempDir = DEFAULT_TEMP_PATH;
                }
                else {
                    tempDir = defaultTempDir;
                }
            }
        }
        return String.valueOf(tempDir);
    }

    /**
     * Returns the field itself, so callers share and can change the same set.
     */
    public synchronized Set<String> getProfileDirs() {
        return profileDirs;
    }

}
