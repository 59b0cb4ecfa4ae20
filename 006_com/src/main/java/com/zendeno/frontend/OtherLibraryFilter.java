/*
 * Accepts native library files other than the agent library, skipping any name containing attach,
 * for the first loading pass.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.SystemUtil;

import java.io.File;
import java.io.FilenameFilter;

final class OtherLibraryFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return name.contains(SystemUtil.getLibraryExtension())
				&& !NativeLibraryLoader.isZendenoLibrary(name)
				&& !name.contains("attach");
	}
}
