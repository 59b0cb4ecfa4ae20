/*
 * Loads the native libraries in the directory NativeLibraries reports, in two passes. The first
 * pass takes every library except the core one and those named with "attach" or "winhelper", and
 * the second takes the core library, so it is loaded after the others. A static flag makes load do
 * this only once per loaded class.
 */
package com.zendeno.platform;

import com.welneria.framework.util.NativeLibraries;

import java.io.File;
import java.io.FilenameFilter;

public class NativeLibraryLoader implements NativeLibraries.Loader {

  private static boolean loaded = false;

  /**
   * Runs only on Windows when os.arch is not one of the known architecture names. Any failure to
   * load is ignored.
   */
  public static void loadMsvcr() {
    if (PlatformUtils.current.isWindows() && !PlatformUtils.hasKnownArch()) {
      try {
        System.loadLibrary("msvcr71");
      }
      catch (Throwable t) {
        // ignore
      }
    }
  }

  @Override
  public void load() {
    File systemLibDir = NativeLibraries.getLibraryDirectory();
    if (!loaded) {
      loadLibrariesFrom(systemLibDir);
      loadCoreLibraries(systemLibDir);
      loaded = true;
    }
  }

  private static boolean isCoreLibrary(String fileName) {
    // A file is core when its name contains the platform library file name built from the core
    // name, using the non-dylib form on macOS.
    return fileName.contains(PlatformUtils.getLibraryFileName("jprofilerti", false));
  }

  // loads all native libraries except the core agent library and the attach/winhelper libraries
  private static void loadLibrariesFrom(File dir) {
    File[] nativeLibs = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String fileName) {
        // The extension is matched anywhere in the file name, not only as a suffix.
        return fileName.contains(PlatformUtils.getLibraryExtension()) 
               && !isCoreLibrary(fileName)
               && !fileName.contains("attach")
               && !fileName.contains("winhelper");
      }
    });
    loadLibraries(nativeLibs);
  }

  private static void loadCoreLibraries(File dir) {
    File[] coreLibs = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String fileName) {
        return isCoreLibrary(fileName);
      }
    });
    loadLibraries(coreLibs);
  }

  private static void loadLibraries(File[] libFiles) {
    for (File lib : libFiles) {
      try {
        System.load(lib.getAbsolutePath());
      }
      catch (UnsatisfiedLinkError e) {
        // A library that fails to link is reported and skipped, and the loop goes on with the
        // rest.
        System.err.println("Unsatisfied link in NativeLibraryLoader: " + lib.getAbsolutePath() + " reason:" + e.getMessage());
      }
    }
  }
}
