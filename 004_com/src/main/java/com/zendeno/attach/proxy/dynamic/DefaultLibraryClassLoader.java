package com.zendeno.attach.proxy.dynamic;

import java.io.IOException;

/**
 * Loads classes with the class loader of this class and ignores library paths.
 */
public class DefaultLibraryClassLoader implements LibraryClassLoader {

    private ClassLoader classLoader = getClass().getClassLoader();

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return classLoader.loadClass(name);
    }

    /**
     * No-op: nothing is loaded or recorded, and callers get no error.
     */
    @Override
    public void loadLibraryPath(String libraryName, String path) throws IOException {
    }
}
