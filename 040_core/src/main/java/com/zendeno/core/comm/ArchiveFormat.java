package com.zendeno.core.comm;

/**
 * An enum for archive formats.
 */
public enum ArchiveFormat {
    /**
     * No archive format
     */
    NONE,

    /**
     * Archive as a directory
     */
    DIRECTORY,

    /**
     * Archive as a tar file.
     */
    TAR,

    /**
     * Archive as a tar file that is compressed with gzip.
     */
    TGZ;

    /**
     * Order matters for ordinal-based storage, so append new formats at the end.
     */
    private ArchiveFormat() {
    }
}
