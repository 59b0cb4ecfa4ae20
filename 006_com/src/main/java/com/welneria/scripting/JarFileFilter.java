package com.welneria.scripting;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * Collects JAR files into the given list; accepts no file itself.
 */
final class JarFileFilter implements FilenameFilter {
	final List jars;

	JarFileFilter(List list) {
		jars = list;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Matching ignores case, so ".JAR" is collected too; the filter returns false so listFiles
		// yields nothing and only the side list grows.
		if (name.toLowerCase().endsWith(".jar")) jars.add(new File(dir, name));
		return false;
	}
}
