/*
 * Windows-only wrappers around native methods. Each static method calls requireWindows first, so
 * on any other OS it throws UnsupportedOperationException before the native is called.
 */
package com.zendeno.attach;

import com.zendeno.agent.util.FileContentReader;

class NativeAttachHelper {

    /**
     * Single-bit access masks with the values of the Windows GENERIC_* rights, for the access
     * argument of canAccessFile; they can be ORed together.
     */
    static final int genericRead = 0x80000000;
    static final int genericWrite = 0x40000000;
    static final int genericExecute = 0x20000000;
    static final int genericAll = 0x10000000;

    private static native long canAccessFile0(int access, String path, int fileType);

    private static native long start0(int id, String type);

    private static native boolean setEnvironmentVariable0(String name, String value);

    private static native int getPid0();

    static int getPid() {
        requireWindows();
        return getPid0();
    }

    static long canAccessFile(int access, String path, int fileType) {
        requireWindows();
        return canAccessFile0(access, path, fileType);
    }

    static long start(int id, String type) {
        requireWindows();
        return start0(id, type);
    }

    static boolean setEnvironmentVariable(String name, String value) {
        requireWindows();
        return setEnvironmentVariable0(name, value);
    }

    /**
     * Relies on FileContentReader's OS check; the natives need a loaded library that provides
     * them.
     */
    private static void requireWindows() {
        if (!FileContentReader.isWindows()) {
            throw new UnsupportedOperationException("only supported on Windows");
        }
    }

}
