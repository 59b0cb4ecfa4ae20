// Stand-in for the installer runtime's com.install4j.api.unix.UnixFileSystem (not the real product): only the members this project calls.
package com.install4j.api.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class UnixFileSystem {

    private static final PosixFilePermission[] PERMISSIONS_BY_BIT = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
    };

    private UnixFileSystem() {
    }

    /**
     * Sets the permission bits of the file (for example 0755); returns whether that worked.
     */
    public static boolean setMode(int mode, File file) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < PERMISSIONS_BY_BIT.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                permissions.add(PERMISSIONS_BY_BIT[bit]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
