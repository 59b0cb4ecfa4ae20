/*
 * Gives another ClassPathSource's entries followed by the jar files found directly in one
 * directory, which is scanned once in the constructor. The combined list is read-only here:
 * setClassPathEntries always throws UnsupportedOperationException.
 */
package com.zendeno.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JarPathList implements ClassPathSource {

	private final ClassPathSource wrapped;

	private final List<String> extraJars = new ArrayList<>();

	public JarPathList(ClassPathSource wrapped, File file) {
		this.wrapped = wrapped;
		collectJars(extraJars, file);
	}

	/**
	 * Looks only at direct children, not subdirectories, and matches a trailing "jar"
	 * case-insensitively, so "a.JAR" is added. When file is not a listable directory the list is
	 * returned as passed, which may be null.
	 */
	public static List<String> collectJars(List<String> list, File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				if (list == null) {
					list = new ArrayList<>();
				}
				for (File child : files) {
					if (child.isFile()) {
						String name = child.getName();
						if (name.toLowerCase().endsWith("jar")) {
							list.add(child.getAbsolutePath());
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	public List<String> getClassPathEntries() {
		// With no extra jars the wrapped list is returned as is; otherwise a new list holds the
		// wrapped entries first, then the jars.
		if (extraJars.isEmpty()) {
			return wrapped.getClassPathEntries();
		}
		else {
			List<String> list = new ArrayList<>(wrapped.getClassPathEntries());
			list.addAll(extraJars);
			return list;
		}
	}

	@Override
	public void setClassPathEntries(List<String> list) {
		throw new UnsupportedOperationException();
	}
}
