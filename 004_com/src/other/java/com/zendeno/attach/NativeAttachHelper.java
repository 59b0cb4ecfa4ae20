/*
 * Guards native Windows calls for the process id, file access checks, starting an attach and
 * setting environment variables. Each package-level wrapper first calls checkWindows, so on any
 * other OS it throws UnsupportedOperationException instead of reaching the native method.
 */
package com.zendeno.attach;

import com.zendeno.agent.util.RuntimeFlags;

/**
 * Native helper methods for Windows.
 *
 */
class NativeAttachHelper {

    /**
     * 1 << 31 sets the sign bit, so this constant equals Integer.MIN_VALUE and is negative.
     */
    static final int FLAG_BIT31 = 1 << 31;
    static final int FLAG_BIT30 = 1 << 30;
    static final int FLAG_BIT29 = 1 << 29;
    static final int FLAG_BIT28 = 1 << 28;


    private native static long canAccessFile0(int pid, String filename, int debugLevel);
    private native static long start0(int pid, String agentLibrary);
    private native static boolean setEnvironmentVariable0(String key, String value);
    private native static int getPid0();

    static int getPid() {
        checkWindows();
        return getPid0();
    }

    static long canAccessFile(int pid, String filename, int debugLevel) {
        checkWindows();
        return canAccessFile0(pid, filename, debugLevel);
    }

    static long startAttach(int pid, String agentLibrary) {
        checkWindows();
        return start0(pid, agentLibrary);
    }

    /**
     * TempDirRunner uses this to switch TEMP and TMP.
     */
    static boolean setEnvironmentVariable(String key, String value) {
        checkWindows();
        return setEnvironmentVariable0(key, value);
    }

    private static void checkWindows() {
        if (!RuntimeFlags.isWindows()) {
            throw new UnsupportedOperationException("only supported on Windows");
        }
    }
}
