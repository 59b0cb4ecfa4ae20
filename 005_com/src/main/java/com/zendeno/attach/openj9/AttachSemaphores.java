/*
 * Bridges Java code to native calls that adjust a named semaphore by a delta, report whether a
 * process id is alive, and find the temporary folder on Windows. The static initializer loads the
 * native library and registers this class's native methods before any of them can run. A failure
 * there is only printed, and class loading still completes. Both semaphore methods first build a
 * platform-specific key from the attach root and the name, then turn any non-zero native result
 * into an IOException.
 */
package com.zendeno.attach.openj9;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.NativeLibraryLocator;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.IOException;

class AttachSemaphores {

    static {
        try {
            NativeLibraryLocator.loadLibrary();
            NativeAgentMethods.register(AttachSemaphores.class, 14);
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * The key is rebuilt on every call, so an increment and a decrement with the same arguments
     * address the same semaphore.
     */
    static void incrementSemaphore(File attachRoot, String semaphoreName, boolean globalSemaphore, int delta) throws IOException {
        byte[] semaphoreKey = semaphoreKey(attachRoot, semaphoreName, globalSemaphore);
        checkSemaphoreResult(incrementSemaphore0(semaphoreKey, delta));
    }

    static void decrementSemaphore(File attachRoot, String semaphoreName, boolean globalSemaphore, int delta) throws IOException {
        byte[] semaphoreKey = semaphoreKey(attachRoot, semaphoreName, globalSemaphore);
        checkSemaphoreResult(decrementSemaphore0(semaphoreKey, delta));
    }

    /**
     * Zero is the only result treated as success, for both the increment and the decrement call.
     */
    private static void checkSemaphoreResult(int result) throws IOException {
        if (result != 0) {
            throw new IOException("could not increment semaphore " + result);
        }
    }

    /**
     * On Windows the key is an object name: the absolute root path joined to the name by an
     * underscore, with every character other than letters, digits and underscores removed, then
     * Global\ prepended when asked and _semaphore appended. For example, root
     * C:\tmp\.com_ibm_tools_attach with name _notifier gives
     * Ctmpcom_ibm_tools_attach__notifier_semaphore. On other systems the key is the path of the
     * file semaphoreName inside attachRoot.
     */
    private static byte[] semaphoreKey(File attachRoot, String semaphoreName, boolean globalSemaphore) {
        if (SystemEnvironment.isWindows()) {
            String base = (attachRoot.getAbsolutePath() + '_' + semaphoreName).replaceAll("[^a-zA-Z0-9_]", "");
            return EncodingUtil.toBytes((globalSemaphore  ? "Global\\" : "") + base + "_semaphore", true);
        } else {
            return EncodingUtil.toBytes(new File(attachRoot, semaphoreName), true);
        }
    }

    /**
     * Any exception thrown while checking the directory also falls back to /tmp.
     */
    static String getTemporaryFolder() {
        if (SystemEnvironment.isWindows()) {
            return getTemporaryFolder0();
        } else {
            // Use TMPDIR if it names a directory, otherwise /tmp.
            String tmp = System.getenv("TMPDIR");
            try {
                if (tmp == null || !new File(tmp).isDirectory()) {
                    return "/tmp";
                }
                return tmp;
            } catch (Exception ex) {
                return "/tmp";
            }
        }
    }

    /**
     * Native call that readDescriptors uses to decide whether a listed VM directory belongs to a
     * dead process.
     */
    static native boolean isExistingProcess(int vmId);

    private static native String getTemporaryFolder0();

    private static native int incrementSemaphore0(byte[] semaphoreKey, int delta);

    private static native int decrementSemaphore0(byte[] semaphoreKey, int delta);
}
