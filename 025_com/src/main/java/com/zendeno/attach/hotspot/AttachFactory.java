/*
 * Picks the platform-specific JcmdConnection by testing the operating system in a fixed order, and
 * holds process-wide static settings. setDirectories installs two pid directories and a callback,
 * and getPidDirectory and fireCallback read them back. NativeAttach's static initializer calls
 * fireCallback before it touches native code, so the callback must be installed before
 * NativeAttach is first loaded if it is to run at all. All state is plain static fields with no
 * locking, so setDirectories is expected to run once at startup.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;

public class AttachFactory {
    public static final String EXTERNAL_ATTACH_DEBUG_PROPERTY = "zendeno.externalAttachDebug";
    /**
     * Read once when the class initializes, so setting the system property later has no effect.
     * JcmdConnection.drain uses it to echo command output to stderr.
     */
    public static final boolean EXTERNAL_ATTACH_DEBUG = Boolean.getBoolean(EXTERNAL_ATTACH_DEBUG_PROPERTY);
    private static File pidDirectory;
    private static File alternatePidDirectory;
    private static AttachCallback callback;

    public interface AttachCallback {
        void call();
    }

    /**
     * Windows and Linux are tested before the BSD family, HP-UX and Solaris, and anything
     * unrecognised gets the generic Unix socket attach. sessionDirectory is used only on macOS and
     * FreeBSD, and resolveNamespace only on Linux; other platforms ignore them.
     */
    public static JcmdConnection create(int pid, String sessionDirectory, boolean resolveNamespace) throws IOException, AttachFailedException {
        if (AgentEnvironment.isWindows()) {
            return new WindowsAttach(pid);
        }

        else if (AgentEnvironment.isLinux()) {
            return new LinuxAttachConnection(pid, resolveNamespace);
        }

        else if (AgentEnvironment.isMacOS() || AgentEnvironment.isFreeBSD()) {
            // A null sessionDirectory is passed on as a null File rather than as a path.
            File directory = sessionDirectory == null ? null : new File(sessionDirectory);
            return new FileAttachConnection(pid, directory);
        }

        else if (PlatformDetector.isHpux()) {
            return new HpuxAttachConnection(pid);
        }

        else if (PlatformDetector.isSunOs()) {
            return new DoorAttach(pid);
        }

        else {
            return new UnixSocketAttach(pid);
        }
    }

    public static void setDirectories(File pidDirectory, File alternatePidDirectory, AttachCallback callback) {
        AttachFactory.pidDirectory = pidDirectory;
        AttachFactory.alternatePidDirectory = alternatePidDirectory;
        AttachFactory.callback = callback;
    }

    /**
     * Returns null for either choice until setDirectories has been called.
     */
    public static File getPidDirectory(boolean nonTempDirectory) {
        return nonTempDirectory ? alternatePidDirectory : pidDirectory;
    }

    /**
     * The native library directory of the given bitness, where the attach helper executables lie.
     */
    public static File getNativeLibDirectory(boolean is64Bit) {
        return com.zendeno.attach.AgentJar.getPlatformBinDir(is64Bit);
    }

    /**
     * Does nothing when no callback was installed.
     */
    public static void fireCallback() {
        if (callback != null) {
            callback.call();
        }
    }
}
