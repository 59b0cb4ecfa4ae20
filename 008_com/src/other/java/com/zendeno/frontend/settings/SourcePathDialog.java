/*
 * Class path dialog variant for source paths that trims archive-entry suffixes from added paths.
 */
package com.zendeno.frontend.settings;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

public class SourcePathDialog extends ClassPathDialog {

	public SourcePathDialog(JDialog parent) {
		super(parent);
	}

	public SourcePathDialog(JDialog parent, List<String> fileNames) {
		super(parent, fileNames);
	}

	@Override
	protected String getKindName() {
		return "source path";
	}

	// cuts off the entry part after ".jar!" or ".zip!"
	@Override
	protected File normalizePath(File file) {
		String path = file.getPath();
		String lowerCasePath = path.toLowerCase();
		int index = lowerCasePath.indexOf(".jar!");
		if (index < 0)
			index = lowerCasePath.indexOf(".zip!");
		// For "lib/a.JAR!/x/B.java" the match is at 5, so "lib/a.JAR" is kept; a match at position
		// 0 leaves the path unchanged, and a ".jar!" match is used even when a ".zip!" comes
		// earlier.
		if (index > 0) {
			return new File(path.substring(0, index + 4));
		}
		return file;
	}

}
