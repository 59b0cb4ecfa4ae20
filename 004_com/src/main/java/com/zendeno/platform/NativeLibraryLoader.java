/*
 * Loads every native library found in the library directory in two passes: first the ordinary
 * libraries, then those whose names contain the platform's jprofilerti file name. A static flag
 * records completion so later calls do nothing. The first pass skips names containing attach,
 * winhelper or jphelper. A failed load is reported on standard error and does not stop the rest.
 */
package com.zendeno.platform;

import com.welneria.framework.util.NativeLibraryPath;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Loads the native libraries from the library directory.
 */
public class NativeLibraryLoader implements NativeLibraryPath.Loader {
    /**
     * Static, so every instance shares it; it is set only after both passes, so a call made while
     * the directory is null can try again later.
     */
    private static boolean loaded = false;

    public NativeLibraryLoader() {
    }

    /**
     * Loads msvcr71 on 32 bit Windows, ignoring any failure.
     */
    public static void loadMsvcr() {
        if (PlatformDetector.isWindows() && !PlatformDetector.isCurrentArch64()) {
            try {
                System.loadLibrary("msvcr71");
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Loads all native libraries in the library directory whose names contain the platform extension, the
     * jprofilerti libraries last. Does nothing if it has already run or if no library directory is available.
     */
    @Override
    public void loadLibrariesOnce() {
        File libPath = NativeLibraryPath.getDirectory();

        if (!loaded && libPath != null) {
            loadMainLibraries(libPath);
            loadTiLibraries(libPath);
            loaded = true;
        }
    }

    private static boolean containsTiMarker(String fileName) {
        // Matches the 32-bit library file name, for example "libjprofilerti.so" on Linux or
        // "jprofilerti.dll" on Windows.
        return fileName.contains(PlatformDetector.getLibFileName("jprofilerti", false));
    }

    private static void loadMainLibraries(File libPath) {
        File[] mainLibs = libPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                // A plain substring test on the extension without its dot, so on Linux any name
                // containing "so" passes.
                return fileName.contains(PlatformDetector.getLibExtension()) && !isTiLibrary(fileName) && !fileName.contains("attach")
                        && !fileName.contains("winhelper") && !fileName.contains("jphelper");
            }
        });
        loadEach(mainLibs);
    }

    private static void loadTiLibraries(File libPath) {
        File[] tiLibs = libPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                return isTiLibrary(fileName);
            }
        });
        loadEach(tiLibs);
    }

    private static void loadEach(File[] libraries) {
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // loaded.
        if (libraries != null) {
            for (File f : libraries) {
                try {
                    System.load(f.getAbsolutePath());
                } catch (UnsatisfiedLinkError e) {
                    System.err.println("Unsatisfied link in NativeLibraryLoader: " + f.getAbsolutePath()
                                       + " reason:" + e.getMessage());
                }
            }
        }
    }

    static boolean isTiLibrary(String fileName) {
        return containsTiMarker(fileName);
    }
}
