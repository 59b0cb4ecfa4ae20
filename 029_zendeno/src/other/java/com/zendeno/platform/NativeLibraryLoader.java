/*
 * Loads the native libraries found in NativeSupport's library directory in two passes. The first
 * pass loads files with the platform library suffix except agent, attach and helper libraries; the
 * second loads the agent libraries. The static flag and the synchronized method make the load
 * happen once, even with several loader instances. If the directory is null, nothing loads and a
 * later call tries again.
 */
package com.zendeno.platform;

import com.welneria.framework.natives.NativeSupport;

import java.io.File;
import java.io.FilenameFilter;

public class NativeLibraryLoader implements NativeSupport.LibraryLoader {

    private static boolean loaded = false;

    /**
     * Load the Microsoft runtime library if it is available.
     */
    public static void loadRuntimeLibrary() {
        // Only 32-bit Windows tries this. Any Throwable, such as a missing library, is swallowed
        // so startup goes on.
        if (PlatformUtil.isWindows() && !PlatformUtil.is64Bit()) {
            try {
                System.loadLibrary("msvcr71");
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public synchronized void loadNativeLibraries() {
        File libPath = NativeSupport.getLibraryDir();

        // loaded is set only after both passes, so a throwing load leaves it false.
        if (!loaded && libPath != null) {
            loadPrimaryLibraries(libPath);
            loadAgentLibraries(libPath);
            loaded = true;
        }
    }

    private static boolean isAgentLibrary(String name) {
        return name.contains(PlatformUtil.getLibraryName("jprofilerti", false));
    }

    private static void loadPrimaryLibraries(File libPath) {
        File[] libraries = libPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(PlatformUtil.getLibrarySuffix()) && !isAgentLibrary(name) && !name.contains("attach") &&
                        !name.contains("winhelper") && !name.contains("jphelper");
            }
        });
        loadLibraries(libraries);
    }

    private static void loadAgentLibraries(File libPath) {
        File[] libraries = libPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return isAgentLibrary(name);
            }
        });
        loadLibraries(libraries);
    }

    /**
     * listFiles gives null for an unreadable directory, which loads nothing, and it fixes no file
     * order. A library that fails to link is reported on stderr and the rest are still tried.
     */
    private static void loadLibraries(File[] libraries) {
        if (libraries != null) {
            for (File library : libraries) {
                try {
                    System.load(library.getAbsolutePath());
                } catch (UnsatisfiedLinkError ex) {
                    System.err.println("Unsatisfied link in NativeLibraryLoader: " + library.getAbsolutePath() + " reason:" +
                            ex.getMessage());
                }
            }
        }
    }
}
