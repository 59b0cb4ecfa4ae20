package com.welneria.framework.classfile;

import java.io.File;

/**
 * Holds the hook and the directory used to load native libraries.
 * <code>NativeLibs.loadOnce</code> can be safely called multiple times, it runs the hook only once.
 */
public class NativeLibs {

	/**
	 * Interface that users of this class can implement to set the load mechanism
	 * for loading native libraries.
	 */
	public static interface LoadHook {
		public void load();
	}


	/**
	 * Sets this as the method to load native libraries
	 */
	public static void setHook( LoadHook hook ) {
		// Replacing the hook after loadOnce has run does nothing, because the loaded flag is never
		// reset.
		NativeLibs.hook = hook;
	}

	/**
	 * Sets the directory where native libraries are stored, for the purposes of loading them
	 */
	public static void setDirectory( File nativeLibDir ) {
		NativeLibs.directory = nativeLibDir;
	}

	/**
	 * Returns the directory that was set with setDirectory.
	 */
	public static File getDirectory() {
		return directory;
	}

	/**
	 * Attempts to load the shared library if it has not already been loaded, using the specified hook.
	 * If the load hook is not specified, then nothing will happen.
	 */
	public static synchronized void loadOnce() {
		// If the hook throws, loaded stays false and the next call tries again. Without a hook, a
		// later setHook followed by loadOnce still loads.
		if ( hook != null && !loaded ) {
			hook.load();
			loaded = true;
		}
	}

	/** Callback that loads the native libraries */
	public static LoadHook hook = null;
	/** Directory where native library files can be found by the hook. */
	public static File directory = null;
	/** Name of the system property that turns off native libraries. */
	public static final String NO_NATIVE_LIBS_PROPERTY = "ejt.noNativeLibs";
	/** True if the native was already loaded. */
	private static boolean loaded = false;
}
