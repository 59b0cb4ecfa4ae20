/*
 * Adds to another ClassPathProvider's entries the absolute paths of jar files found directly in
 * one directory, which is scanned once, in the constructor.
 */
package com.zendeno.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JarDirectoryClasspath implements ClassPathProvider
{
	private final ClassPathProvider delegate;

	private final List<String> jars = new ArrayList<>();

	public JarDirectoryClasspath(ClassPathProvider cpp, File directory)
	{
		delegate = cpp;
		collectJars(jars, directory);
	}

	/**
	 * Scans only the top level, not subdirectories, and matches names ending in "jar" in any case,
	 * so lib.JAR counts; if directory is not a directory or cannot be listed, results comes back
	 * unchanged, even when it is null.
	 */
	public static List<String> collectJars(List<String> results, File directory)
	{
		if (directory.isDirectory())
		{
			File[] children = directory.listFiles();
			if (children != null)
			{
				if (results == null)
				{
					results = new ArrayList<>();
				}
				for (File child : children)
				{
					if (child.isFile() && child.getName().toLowerCase().endsWith("jar"))
					{
						results.add(child.getAbsolutePath());
					}
				}
			}
		}
		return results;
	}

	@Override
	public List<String> getClassPathEntries()
	{
		if (jars.isEmpty())
		{
			return delegate.getClassPathEntries();
		}
		// Delegate entries come first, then the jars, and the delegate is asked again on every
		// call.
		List<String> result = new ArrayList<>(delegate.getClassPathEntries());
		result.addAll(jars);
		return result;
	}
}
