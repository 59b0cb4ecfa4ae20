package com.welneria.framework.util;

import java.io.File;

/**
 * Holds the directory of the native libraries for this platform and the loader that loads them.
 */
public class NativeLibraryPath {
    /**
     * Loads the native libraries of the library directory.
     */
    public interface Loader {
        void loadLibrariesOnce();
    }

    private static volatile File directory;

    private NativeLibraryPath() {
    }

    public static File getDirectory() {
        return directory;
    }

    public static void setLibraryDir(File libraryDir) {
        directory = libraryDir;
    }

    /**
     * Registers the loader and has it load the libraries of the library directory.
     */
    public static void register(Loader libraryLoader) {
        libraryLoader.loadLibrariesOnce();
    }

    /**
     * The temporary directory the native code and the attach mechanism use.
     */
    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }
}
