/*
 * Loads every native library in the platform's native library directory into this JVM, at most
 * once, guarded by the static loaded flag. It makes two passes, split by the two filename filters.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.platform.Task;

import java.io.File;

public class NativeLibraryLoader implements Task {
	private static boolean loaded;

	public NativeLibraryLoader() {
	}

	@Override
	public void execute() {
		File nativelibdir = SystemUtil.getNativeLibDir();
		// Other libraries are loaded before the jprofilerti library, which may depend on them. With
		// no native library directory (platform not served) nothing is loaded.
		if (!loaded && nativelibdir != null) {
			loadLibrariesFrom(nativelibdir);
			loadZendenoLibraries(nativelibdir);
			loaded = true;
		}
	}

	/**
	 * True when the name contains the platform file name built for the agent library; both filters
	 * rely on this test.
	 */
	static boolean isZendenoLibrary(String name) {
		return name.contains(SystemUtil.getLibraryFileName("jprofilerti"));
	}

	private static void loadLibrariesFrom(File nativelibdir) {
		File afile[] = nativelibdir.listFiles(new OtherLibraryFilter());
		loadAll(afile);
	}

	private static void loadZendenoLibraries(File nativelibdir) {
		File afile[] = nativelibdir.listFiles(new ZendenoLibraryFilter());
		loadAll(afile);
	}

	/**
	 * A library that fails to link is reported on standard error, and the remaining files are
	 * still loaded.
	 */
	private static void loadAll(File afile[]) {
		for (int i = 0; i < afile.length; i++) {
			try {
				System.load(afile[i].getAbsolutePath());
			} catch (UnsatisfiedLinkError unsatisfiedlinkerror) {
				System.err
						.println((new StringBuilder()).append("Unsatisfied link in NativeLibraryLoader: ").append(
								afile[i].getAbsolutePath()).append(" reason:")
								.append(unsatisfiedlinkerror.getMessage()).toString());
			}
		}

	}
}
