package com.welneria.base.compile.root;

import java.io.File;

/**
 * The JDK whose class library scripts are compiled against: either a fixed Java release or the
 * home directory of an installed JDK.
 */
public interface RootDir {

    /**
     * The JDK installed at the given home directory.
     */
    static RootDir forPath(String javaHome) {
        return new HomeDir(new File(javaHome));
    }

    /**
     * A JDK given by its home directory.
     */
    record HomeDir(File home) implements RootDir {
    }
}
