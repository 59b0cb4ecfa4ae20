/*
 * Loads the frontend's native libraries at most once per JVM when invoked as a PlatformInfo load
 * callback. On the Aqua look and feel it loads only one named library from the native directory.
 * Otherwise it loads every file whose name contains the platform library marker, in two passes:
 * first the files not recognised as profiler libraries, then the profiler libraries.
 */
package com.zendeno.frontend;

import com.app.core.PlatformInfo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Loads the native libraries of the frontend.
 */
public class NativeLibraryLoader implements PlatformInfo.LoadCallback {

    private static final String NATIVE_LIBRARY_NAME = "libjpmfe.jnilib";
    /**
     * Static, so the guard holds across all instances of the loader.
     */
    private static boolean loaded = false;


    public void loadLibraries() {
        File nativeDir = PlatformInfo.getNativeDir();

        if (!loaded) {
            if (PlatformInfo.isAquaLookAndFeel()) {
                System.load(new File(nativeDir, NATIVE_LIBRARY_NAME).getAbsolutePath());
            } else {
                loadCoreLibraries(nativeDir);
                loadAgentLibraries(nativeDir);
            }
            loaded = true;
        }
    }


    /**
     * A name counts when it contains one of the three substrings, and in the agent check it must
     * also not contain the excluded marker.
     */
    private static boolean isProfilerLibrary(String fileName, boolean isAgent) {
        return (fileName.indexOf("zendeno") > -1
            || fileName.indexOf("jpwutil") > -1
            || fileName.indexOf("winutil") > -1)
            && (!isAgent || fileName.indexOf("jprofilerti") == -1);
    }


    private static void loadCoreLibraries(File folder) {
        // The core pass takes marker files whose names contain none of the profiler substrings.
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.indexOf(PlatformInfo.getLibraryMarker()) > -1
                    && !matchesLibrary(name, false);
            }
        });
        loadEach(files);
    }


    private static void loadAgentLibraries(File folder) {
        // The agent pass takes marker files that match the profiler substrings, minus those with
        // the excluded marker, so such files are loaded in neither pass.
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.indexOf(PlatformInfo.getLibraryMarker()) > -1
                    && matchesLibrary(name, true);
            }
        });
        loadEach(files);
    }


    private static void loadEach(File[] files) {
        // A library that fails to link is reported on System.err, and the loop moves on to the
        // next file.
        for (File file : files) {
            try {
                System.load(file.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Unsatified link in NativeLibraryLoader: " + file.getAbsolutePath() + " reason:" + e.getMessage());
            }
        }
    }


    static boolean matchesLibrary(String fileName, boolean isAgent) {
        return isProfilerLibrary(fileName, isAgent);
    }
}
