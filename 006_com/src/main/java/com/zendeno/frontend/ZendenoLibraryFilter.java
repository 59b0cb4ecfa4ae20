/*
 * Accepts only the agent library files, for the second loading pass of NativeLibraryLoader.
 */
package com.zendeno.frontend;

import java.io.File;
import java.io.FilenameFilter;

final class ZendenoLibraryFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return NativeLibraryLoader.isZendenoLibrary(name);
	}
}
