/*
 * Wraps native POSIX file queries (owner, group, mode, inode) and a native call that sets mode and
 * ownership. The query wrappers skip native code on the platforms they exclude and turn a -1
 * result into an IOException. The static initializer loads and registers the native library, and a
 * failure there is only printed.
 */
package com.zendeno.attach.elevated;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.NativeLibraryLocator;

import java.io.File;
import java.io.IOException;

public class FilePermissions {
    /**
     * Keeps the rwx bits for owner, group and others and drops file-type and setuid/setgid/sticky
     * bits, so a directory mode 040755 becomes 0755.
     */
    private static final int PERMISSION_BITS_MASK = 0777;

    public native static int getUserId();

    public native static int getGroupId();

    private native static void setPermissions0(byte[] path, int perm, int uid, int gid);

    private native static int getOwnerId0(byte[] path);

    private native static int getGroupId0(byte[] path);

    private native static int getMode0(byte[] path);

    private native static long getInode0(byte[] path);

    /**
     * Returns 0 off Linux without calling native code, and AgentTempDirs treats 0 as unknown.
     */
    public static long getInode(File file) {
        if (!AgentEnvironment.isLinux()) {
            return 0;
        }

        final byte[] path = EncodingUtil.toBytes(file, false);
        return getInode0(path);
    }

    /**
     * On Windows this yields 0 rather than an error, as do getGroupIdOf and getMode.
     */
    public static int getOwnerId(File file) throws IOException {
        if (AgentEnvironment.isWindows()) {
            return 0;
        }

        final byte[] path = EncodingUtil.toBytes(file, false);
        int result = getOwnerId0(path);
        if (result == -1) {
            throw new IOException("could not get owner for " + file);
        }
        return result;
    }

    public static int getGroupIdOf(File file) throws IOException {
        if (AgentEnvironment.isWindows()) {
            return 0;
        }

        final byte[] path = EncodingUtil.toBytes(file, false);
        int result = getGroupId0(path);
        if (result == -1) {
            throw new IOException("could not get group for " + file);
        }
        return result;
    }

    public static int getPermissionBits(File file) throws IOException {
        return getMode(file) & PERMISSION_BITS_MASK;
    }

    public static int getMode(File file) throws IOException {
        if (AgentEnvironment.isWindows()) {
            return 0;
        }

        final byte[] path = EncodingUtil.toBytes(file, false);
        int result = getMode0(path);
        if (result == -1) {
            throw new IOException("could not get permissions for " + file);
        }
        return result;
    }

    public static void setPermissions(File dumpFile, int permissionBits, int uid, int gid) {
        // Unlike the query methods, this has no platform check and no error result.
        final byte[] path = EncodingUtil.toBytes(dumpFile, true);
        setPermissions0(path, permissionBits, uid, gid);
    }

    static {
        try {
            NativeLibraryLocator.loadLibrary();
            NativeAgentMethods.register(FilePermissions.class, 16);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
