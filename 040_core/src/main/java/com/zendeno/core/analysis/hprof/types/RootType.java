package com.zendeno.core.analysis.hprof.types;

/**
 * The sub-record tags of a heap dump that describe garbage collection roots rather than objects:
 * 255 for an unknown root, 1 to 8 for the standard HPROF roots, and 137 to 142 for the extra root
 * kinds some virtual machines write. GcRootRecord reads each of them.
 */
public abstract class RootType {

    public static boolean isRoot(int tag) {
        return tag == 255 || (tag >= 1 && tag <= 8) || (tag >= 137 && tag <= 142);
    }
}
