package com.zendeno.attach;

import com.zendeno.agent.AgentEnvironment;

/**
 * Windows-only attach helpers that use JNI, e.g. for performing operations as another user.
 *
 */
class NativeAttachHelper {


    /**
     * Bit masks covering the four highest bits of an int; bit 31 is the sign bit, so FLAG_SIGN_BIT
     * is negative.
     */
    static final int FLAG_SIGN_BIT = (1 << 31);
    static final int FLAG_BIT30    = (1 << 30);
    static final int FLAG_BIT29    = (1 << 29);
    static final int FLAG_BIT28    = (1 << 28);

    private native static long canAccessFile0(int targetUid, String fileName, int mode);
    private native static long start0(int targetUid, String cmdLine, String[] out);
    private native static boolean setEnvironmentVariable0(String name, String value);
    private native static int getPid0();

    /**
     * get PID of current process.
     *
     */
    static int getPid() {
        checkLoaded();
        return getPid0();
    }

    /**
     * Checks if the given user is allowed to access a file.
     *
     * @param targetUid id of the user to check access for
     * @param fileName name of the file
     * @param mode the requested access mode
     * @return the result code of the native check
     */
    static long canAccessFile(int targetUid, String fileName, int mode) {
        checkLoaded();
        return canAccessFile0(targetUid, fileName, mode);
    }

    /**
     * Sets an environment variable in the current process.
     */ 
    static boolean setEnvironmentVariable(String name, String value) {
        checkLoaded();
        return setEnvironmentVariable0(name, value);
    }

    /**
     * Starts a new process as the given user.
     *
     * @param targetUid target process user id
     * @param cmdLine command line to be passed to the new process
     * @return the error code together with stdout and stderr of the process
     */
    static StartAsUserResult startAsUser(int targetUid, String cmdLine) {
        checkLoaded();
        // The native call fills out[0] with stdout and out[1] with stderr.
        String[] out = new String[2] ;
        long lastError = start0(targetUid, cmdLine, out);
        return new StartAsUserResult(lastError, out[0], out[1]);
    }

    /**
     * Every native entry point calls this first; off Windows it throws instead of loading the
     * library.
     */
    private static void checkLoaded() {
        if (!AgentEnvironment.isWindows()) {
            throw new UnsupportedOperationException("only supported on Windows");
        }
        Win32Helper.loadNativeLibrary();
    }

    public static class StartAsUserResult {
        public final long errorCode;
        public final String stdout, stderr;

        public StartAsUserResult(long errorCode, String stdout, String stderr) {
            this.errorCode = errorCode;
            // Null output from the native side becomes an empty string, so both fields are never
            // null.
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
        }

        @Override
        public String toString() {
            // The error code is shown in hex.
            return "StartAsUserResult{" +
                "errorCode=" + Long.toHexString(errorCode) +
                ", stdout='" + stdout + '\'' +
                ", stderr='" + stderr + '\'' +
                '}';
        }
    }
}
