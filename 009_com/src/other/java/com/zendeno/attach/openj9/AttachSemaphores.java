/*
 * Wraps native routines that adjust named semaphores, test whether a process exists and find the
 * Windows temp folder. The static block loads the native library and registers this class's native
 * methods on first use of the class, and prints any failure instead of throwing. acquire and
 * release build a platform-specific semaphore name and turn a nonzero native status into an
 * IOException.
 */
package com.zendeno.attach.openj9;

import com.welneria.framework.nativeaccess.NativeLibrary;
import com.zendeno.platform.Platform;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.util.AgentUtils;

import java.io.File;
import java.io.IOException;

/**
 * Updates semaphores with a given number of clients in an atomic fashion.
 */
class AttachSemaphores {

    static {
        try {
            NativeLibrary.load();
            NativeAgentMethods.register(AttachSemaphores.class, 14);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static void acquire(File attachDirectory, String semaphoreName, boolean global, int decrement) throws IOException {
        checkResult(incrementSemaphore0(semaphoreName(attachDirectory, semaphoreName, global), decrement));
    }

    static void release(File attachDirectory, String semaphoreName, boolean global, int decrement) throws IOException {
        checkResult(decrementSemaphore0(semaphoreName(attachDirectory, semaphoreName, global), decrement));
    }

    private static void checkResult(int result) throws IOException {
        if (result != 0) {
            throw new IOException("could not increment semaphore " + result);
        }
    }

    static native boolean isExistingProcess(int pid);

    private static byte[] semaphoreName(File attachDirectory, String semaphoreName, boolean global) {
        if (Platform.isWindows()) {
            String prefix = global ? "Global\\" : "";
            // On Windows the name is the directory path and semaphore name with every character
            // but letters, digits and underscore removed, followed by _semaphore and preceded by
            // Global\ when global; elsewhere it is the file path inside the attach directory.
            return AgentUtils.toNativeBytes((prefix + (attachDirectory.getAbsolutePath() + '_' + semaphoreName).replaceAll("[^a-zA-Z0-9_]", "") +
                    "_semaphore"), true);
        } else {
            return AgentUtils.toNativeBytes(new File(attachDirectory, semaphoreName), true);
        }
    }

    private static native int incrementSemaphore0(byte[] semaphoreName, int increment);

    private static native int decrementSemaphore0(byte[] semaphoreName, int increment);

    static String temporaryFolder() {
        if (Platform.isWindows()) {
            return getTemporaryFolder0();
        }
        // Outside Windows TMPDIR is used only when it names an existing directory; otherwise, or
        // on any error, /tmp.
        String result = System.getenv("TMPDIR");
        try {
            return result == null || !new File(result).isDirectory() ? "/tmp" : result;
        } catch (Exception e) {
            return "/tmp";
        }
    }

    private static native String getTemporaryFolder0();
}
