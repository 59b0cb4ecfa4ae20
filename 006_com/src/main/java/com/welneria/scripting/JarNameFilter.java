package com.welneria.scripting;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts JAR files; matching ignores case, so ".JAR" is accepted too.
 */
public final class JarNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".jar");
	}
}
