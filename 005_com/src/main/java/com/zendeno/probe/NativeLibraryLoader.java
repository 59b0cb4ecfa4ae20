package com.zendeno.probe;

import com.welneria.framework.listener.NativeLibraries;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Loads every native library from the native lib dir once the framework reports them extracted,
 * with ZendeNo libraries loaded last.
 */
public class NativeLibraryLoader implements NativeLibraries.NativeLoadListener {
	
	private static boolean loaded = false;
	
	/**
	 * Failure to load is swallowed, so a missing runtime library never stops startup.
	 */
	public static void preloadMsvcrt() {
		// only on Windows with an architecture that is not one of the known 64 bit ones
		if (SystemEnvironment.isWindows() && !SystemEnvironment.isSupportedArch()) {
			try {
				System.loadLibrary("msvcr71");
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	@Override
	public synchronized void onNativeLibsLoaded() {
		File nativeLibDir = NativeLibraries.getNativeLibDir();
		// The static flag makes repeated notifications a no-op, and a null directory leaves the
		// flag unset so a later call can still load.
		if (loaded || nativeLibDir == null) {
			return;
		}

		// Regular libraries go first so the ZendeNo library finds its dependencies already
		// loaded.
		loadRegularLibraries(nativeLibDir);
		loadZendenoLibraries(nativeLibDir);
		loaded = true;
	}

	private static boolean containsZendenoTi(String s) {
		return s.contains(SystemEnvironment.toLibraryFileName("jprofilerti", false));
	}

	private static void loadRegularLibraries(File nativeLibDir) {
		File[] files = nativeLibDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches by substring, so "x.so.1" also passes; attach and helper libraries are
				// excluded and never loaded here.
				return name.contains(SystemEnvironment.getSharedLibExtension()) && !isZendenoLibraryName(name)
						&& !name.contains("attach") && !name.contains("winhelper") && !name.contains("jphelper");
			}
		});
		loadEach(files);
	}

	private static void loadZendenoLibraries(File nativeLibDir) {
		File[] files = nativeLibDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return isZendenoLibraryName(name);
			}
		});
		loadEach(files);
	}

	private static void loadEach(File[] files) {
		// listFiles returns null when the directory cannot be read; then nothing is loaded.
		if (files != null) {
			for (File file : files) {
				try {
					System.load(file.getAbsolutePath());
				} catch (UnsatisfiedLinkError e) {
					// A link failure is reported and the remaining files are still tried.
					System.err.println("Unsatisfied link in NativeLibraryLoader: " + file.getAbsolutePath() + " reason:" + e.getMessage());
				}
			}
		}
	}

	static boolean isZendenoLibraryName(String s) { return containsZendenoTi(s); }
	
}
