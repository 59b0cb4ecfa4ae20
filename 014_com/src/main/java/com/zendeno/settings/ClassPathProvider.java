package com.zendeno.settings;

import com.zendeno.attach.AttachPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ClassPathProvider {
	List<String> getClassPathEntries();

	/**
	 * Resolves the entries this provider returns, using the same rules as the static overload.
	 */
	default List<File> getResolvedClassPath() {
		return getResolvedClassPath(getClassPathEntries());
	}
	
	/**
	 * Resolves the configured class path entries to existing files.
	 * Entries that do not exist are skipped.
	 * 
	 * Directories that contain jar files are replaced by those jar files.
	 */
	static List<File> getResolvedClassPath(List<String> entries) {
		List<File> result = new ArrayList<>();
		
		for (String entry : entries) {
			// Each entry goes through AttachPaths.resolvePath before the existence check.
			File entryFile = new File(AttachPaths.resolvePath(entry).getPath());

			if (entryFile.exists()) {
				List<File> containedJarFiles = getContainedJarFiles(entryFile);
				// A directory holding at least one jar contributes its jars in its place. A
				// directory without jars, or a plain file, is added as is.
				if (!containedJarFiles.isEmpty()) {
					result.addAll(containedJarFiles);
				} else {
					result.add(entryFile);
				}
			}
		}
		return result;
	}
	
	static List<File> getContainedJarFiles(File file) {
		if (!file.isDirectory()) return Collections.emptyList();
		
		// The suffix test is case-insensitive, so ".JAR" matches too. Subdirectories are not
		// searched.
		File[] files = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));

		// listFiles returns null when the directory cannot be read, and that case is treated as no
		// jars.
		if (files != null && files.length > 0) {
			return Arrays.asList(files);
		} else {
			return Collections.emptyList();
		}
	}
}
